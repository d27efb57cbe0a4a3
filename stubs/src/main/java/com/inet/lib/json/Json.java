// Stand-in for the host's JSON mapper: only the members the help plugin calls. Hands on to Gson and honours
// the host annotations @JsonField(name) and @JsonExcludeNull; other null fields are written as null.
package com.inet.lib.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.inet.annotations.JsonExcludeNull;
import com.inet.annotations.JsonField;

/**
 * Reads and writes JSON. The map given to fromJson receives the top-level members that the target class has no
 * field for; {@link #NULL_MAP} throws them away.
 */
public class Json {

    /** A map that keeps nothing. */
    public static final Map<String, Object> NULL_MAP = new AbstractMap<String, Object>() {
        @Override
        public Object put( String key, Object value ) {
            return null;
        }

        @Override
        public Set<Entry<String, Object>> entrySet() {
            return Collections.emptySet();
        }
    };

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping()
                    .setFieldNamingStrategy( Json::nameOf ).registerTypeAdapterFactory( new ExcludeNullFactory() ).create();

    public <T> T fromJson( String json, Class<T> type ) {
        return fromJson( new StringReader( json ), type, NULL_MAP );
    }

    public <T> T fromJson( InputStream in, Class<T> type ) throws IOException {
        return fromJson( in, type, NULL_MAP, null );
    }

    /**
     * @param in the JSON, UTF-8; closed afterwards
     * @param type the class to create
     * @param unknown receives top-level members without a field in type
     * @param typeArguments type arguments when type is generic, or null
     */
    public <T> T fromJson( InputStream in, Class<T> type, Map<String, Object> unknown, Type[] typeArguments ) throws IOException {
        try( Reader reader = new InputStreamReader( in, StandardCharsets.UTF_8 ) ) {
            return fromJson( reader, typeArguments == null ? type : new JsonParameterizedType( type, typeArguments ), unknown );
        }
    }

    public <T> T fromJson( String json, Type type, Map<String, Object> unknown ) {
        return fromJson( new StringReader( json ), type, unknown );
    }

    public void toJson( Object value, OutputStream out ) throws IOException {
        Writer writer = new OutputStreamWriter( out, StandardCharsets.UTF_8 );
        GSON.toJson( value, writer );
        writer.flush();
    }

    private static <T> T fromJson( Reader reader, Type type, Map<String, Object> unknown ) {
        JsonElement tree = JsonParser.parseReader( reader );
        Class<?> raw = TypeToken.get( type ).getRawType();
        if( tree.isJsonObject() && !Map.class.isAssignableFrom( raw ) ) {
            Set<String> known = new HashSet<>();
            for( Field field : fieldsOf( raw ) ) {
                known.add( nameOf( field ) );
            }
            tree.getAsJsonObject().entrySet().stream().filter( e -> !known.contains( e.getKey() ) )
                            .forEach( e -> unknown.put( e.getKey(), GSON.fromJson( e.getValue(), Object.class ) ) );
        }
        return GSON.fromJson( tree, type );
    }

    private static String nameOf( Field field ) {
        JsonField jsonField = field.getAnnotation( JsonField.class );
        return jsonField != null && !jsonField.name().isEmpty() ? jsonField.name() : field.getName();
    }

    private static List<Field> fieldsOf( Class<?> type ) {
        List<Field> fields = new ArrayList<>();
        for( Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass() ) {
            Collections.addAll( fields, c.getDeclaredFields() );
        }
        return fields;
    }

    /** Drops the null members of fields marked @JsonExcludeNull from what the reflective adapter writes. */
    private static class ExcludeNullFactory implements TypeAdapterFactory {
        @Override
        public <T> TypeAdapter<T> create( Gson gson, TypeToken<T> type ) {
            List<String> names = new ArrayList<>();
            if( !type.getRawType().getName().startsWith( "java" ) ) {
                for( Field field : fieldsOf( type.getRawType() ) ) {
                    if( field.isAnnotationPresent( JsonExcludeNull.class ) ) {
                        names.add( nameOf( field ) );
                    }
                }
            }
            if( names.isEmpty() ) {
                return null;
            }
            TypeAdapter<T> delegate = gson.getDelegateAdapter( this, type );
            TypeAdapter<JsonElement> elements = gson.getAdapter( JsonElement.class );
            return new TypeAdapter<T>() {
                @Override
                public void write( JsonWriter out, T value ) throws IOException {
                    JsonElement tree = delegate.toJsonTree( value );
                    if( tree.isJsonObject() ) {
                        names.forEach( name -> {
                            if( tree.getAsJsonObject().get( name ) instanceof JsonNull ) {
                                tree.getAsJsonObject().remove( name );
                            }
                        } );
                    }
                    elements.write( out, tree );
                }

                @Override
                public T read( JsonReader in ) throws IOException {
                    return delegate.read( in );
                }
            };
        }
    }
}
