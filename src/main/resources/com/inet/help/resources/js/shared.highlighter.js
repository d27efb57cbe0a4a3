/* Marks every occurrence of the given terms (case-insensitive) in the text below an element; a search operator
   before a term ("*term" contains, "=term" equals, as the search service returns its tokens) is left out. */
function highlightTerms( element, terms ) {
    terms = ( terms || [] ).map( function( t ) { return t.trim().replace( /^[*=]+/, '' ); } ).filter( function( t ) { return t; } );
    if( !element || !terms.length ) {
        return;
    }
    var pattern = new RegExp( '(' + terms.map( function( t ) { return t.replace( /[.*+?^${}()|[\]\\]/g, '\\$&' ); } ).join( '|' ) + ')', 'gi' );
    var walker = document.createTreeWalker( element, NodeFilter.SHOW_TEXT ), nodes = [];
    while( walker.nextNode() ) {
        nodes.push( walker.currentNode );
    }
    nodes.forEach( function( node ) {
        if( node.data.search( pattern ) < 0 || node.parentNode.closest( 'script,style,mark' ) ) {
            return;
        }
        var span = document.createElement( 'span' );
        span.innerHTML = node.data.replace( /[&<>]/g, function( c ) { return { '&': '&amp;', '<': '&lt;', '>': '&gt;' }[c]; } )
                                  .replace( pattern, '<mark class="helpHighlight">$1</mark>' );
        while( span.firstChild ) {
            node.parentNode.insertBefore( span.firstChild, node );
        }
        node.parentNode.removeChild( node );
    } );
}
