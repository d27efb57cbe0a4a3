/* Calls the service methods of the help servlet: POST service/<name> with the JSON argument, JSON answer. */
var helpService = {
    call: function( method, argument ) {
        return fetch( 'service/' + method, { method: 'POST', headers: { 'Content-Type': 'application/json' },
                                             body: argument === undefined ? '' : JSON.stringify( argument ) } )
            .then( function( response ) {
                if( !response.ok ) {
                    return response.text().then( function( text ) { throw new Error( text || response.statusText ); } );
                }
                return response.json();
            } );
    }
};
