/* Table of contents (getTree), search box (search) and print button (print, then printCommand). */
var helpController = {
    init: function() {
        var self = this;
        highlightTerms( document.getElementById( 'helpContent' ), helpApp.highlightTerms() );
        helpService.call( 'getTree' ).then( function( tree ) { self.showTree( tree ); } )
            .catch( function( e ) { self.showError( document.getElementById( 'helpToc' ), e ); } );
        document.getElementById( 'helpSearch' ).addEventListener( 'submit', function( event ) {
            event.preventDefault();
            self.search( document.getElementById( 'helpSearchInput' ).value );
        } );
        document.getElementById( 'helpPrint' ).addEventListener( 'click', function() { self.print(); } );
    },

    /** the books: core application first, then the application modules, then the other books */
    showTree: function( tree ) {
        var toc = document.getElementById( 'helpToc' ), key = helpApp.currentKey();
        var books = [].concat( tree.coreApplication ? [tree.coreApplication] : [], tree.applicationModules || [], tree.other || [] );
        toc.textContent = '';
        toc.appendChild( this.pageList( books, key ) );
        document.getElementById( 'helpPrint' ).hidden = !tree.canPrint;
    },

    pageList: function( pages, currentKey ) {
        var ul = document.createElement( 'ul' ), self = this;
        pages.forEach( function( page ) {
            var li = document.createElement( 'li' ), a = document.createElement( 'a' );
            a.textContent = page.title || page.key;
            a.href = page.url || page.key;
            if( page.key === currentKey ) {
                a.className = 'current';
            }
            li.appendChild( a );
            if( page.childPages && page.childPages.length ) {
                li.appendChild( self.pageList( page.childPages, currentKey ) );
            }
            ul.appendChild( li );
        } );
        return ul;
    },

    /** shows the hits of a search; each hit opens its page with the search terms highlighted */
    search: function( query ) {
        var box = document.getElementById( 'helpSearchResults' ), self = this;
        if( !query.trim() ) {
            box.hidden = true;
            return;
        }
        helpService.call( 'search', { data: query } ).then( function( answer ) {
            var terms = answer.searchableTokens && answer.searchableTokens.length ? answer.searchableTokens : query.split( /\s+/ );
            var hits = answer.result || [];
            box.textContent = '';
            var heading = document.createElement( 'h2' );
            heading.textContent = hits.length + ' \u00d7 "' + query + '"';
            box.appendChild( heading );
            var ul = document.createElement( 'ul' );
            hits.forEach( function( hit ) {
                var li = document.createElement( 'li' ), a = document.createElement( 'a' );
                a.textContent = hit.title || hit.key;
                a.href = ( hit.url || hit.key ) + '?highlight=' + encodeURIComponent( terms.join( ' ' ) );
                li.appendChild( a );
                if( hit.context ) {
                    var context = document.createElement( 'p' );
                    context.textContent = hit.context;
                    li.appendChild( context );
                }
                ul.appendChild( li );
            } );
            box.appendChild( ul );
            highlightTerms( box, terms );
            box.hidden = false;
        } ).catch( function( e ) { self.showError( box, e ); box.hidden = false; } );
    },

    /** asks the server for the print parameters of the current page, then downloads the PDF */
    print: function() {
        helpService.call( 'print', { helpKey: helpApp.currentKey() } ).then( function( answer ) {
            location.href = 'service/printCommand?' + answer.params;
        } ).catch( function( e ) { alert( e.message ); } );
    },

    showError: function( element, error ) {
        element.textContent = error.message;
    }
};
