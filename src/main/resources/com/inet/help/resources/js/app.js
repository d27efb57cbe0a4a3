/* The help screen: reads the current page key from the URL and starts the controller once the page is loaded. */
var helpApp = {
    /** the key of the page shown, the first path segment below the help base ("" for the start page) */
    currentKey: function() {
        var base = new URL( document.baseURI ).pathname, path = decodeURIComponent( location.pathname );
        var rest = path.indexOf( base ) === 0 ? path.substring( base.length ) : '';
        return rest.split( '/' )[0];
    },
    /** the terms to highlight, from ?highlight=a+b */
    highlightTerms: function() {
        var terms = new URLSearchParams( location.search ).get( 'highlight' );
        return terms ? terms.split( ' ' ) : [];
    }
};
document.addEventListener( 'DOMContentLoaded', function() {
    helpController.init();
} );
