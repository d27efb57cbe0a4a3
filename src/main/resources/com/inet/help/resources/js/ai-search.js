/*
 * AI search box of the help screen. Shown when the help tree reports the AI help search as enabled; sends the
 * question to the service method "help.aiSearch" and shows the HTML answer ({htmlContent}) below the box.
 * The box goes into an element with id "help-ai-search" if the page has one, else to the top of #helpMain.
 * Links of the answer are relative to the help base (<base href>).
 */
var helpAiSearch = {
    init: function() {
        var self = this;
        helpService.call( 'getTree' ).then( function( tree ) {
            if( tree && tree.aiHelpSearchEnabled ) {
                self.createBox();
            }
        } ).catch( function() { /* no tree, no AI box */ } );
    },

    createBox: function() {
        var box = document.getElementById( 'help-ai-search' ), self = this;
        if( !box ) {
            var main = document.getElementById( 'helpMain' ) || document.body;
            box = document.createElement( 'section' );
            box.id = 'help-ai-search';
            main.insertBefore( box, main.firstChild );
        }
        var form = document.createElement( 'form' ), input = document.createElement( 'input' );
        var button = document.createElement( 'button' ), answer = document.createElement( 'div' );
        input.type = 'text';
        input.placeholder = 'Ask the help (AI)';
        input.setAttribute( 'aria-label', 'Question for the AI help search' );
        button.type = 'submit';
        button.textContent = 'Ask';
        answer.className = 'help-ai-answer';
        answer.setAttribute( 'aria-live', 'polite' );
        form.appendChild( input );
        form.appendChild( button );
        box.appendChild( form );
        box.appendChild( answer );
        form.addEventListener( 'submit', function( event ) {
            event.preventDefault();
            button.disabled = true;
            self.ask( input.value, answer ).then( function() { button.disabled = false; } );
        } );
    },

    /** asks the question and shows the answer or the error message in the given element */
    ask: function( question, answer ) {
        var request = { query: question.trim() }, locale = new URLSearchParams( location.search ).get( 'locale' );
        if( locale ) {
            request.locale = locale;
        }
        answer.className = 'help-ai-answer busy';
        answer.textContent = 'Searching the help pages\u2026';
        return helpService.call( 'help.aiSearch', request ).then( function( result ) {
            answer.className = 'help-ai-answer';
            // the server renders the AI's Markdown with raw HTML escaped
            answer.innerHTML = result && result.htmlContent ? result.htmlContent : '';
        } ).catch( function( e ) {
            var message = e.message;
            try { message = JSON.parse( message ).error || message; } catch( ignore ) { /* not JSON */ }
            answer.className = 'help-ai-answer error';
            answer.textContent = message;
        } );
    }
};
document.addEventListener( 'DOMContentLoaded', function() {
    helpAiSearch.init();
} );
