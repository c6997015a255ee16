/*
 * Converts BaseResult objects to and from Kryo byte arrays. Each thread gets its own configured
 * Kryo, and toBytes and fromBytes use that same instance, so bytes written by one are read back
 * with the same registrations and serializer settings. Failures are logged, not thrown: reading
 * yields null and writing yields an empty array.
 */
package com.zenrelix.ascema.endpointcommon.domain;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.serializers.CompatibleFieldSerializer;
import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.ResultStatus;
import com.zenrelix.ascema.domainmodelpublic.ResultStatusReason;

import java.io.ByteArrayOutputStream;
import java.time.Instant;
import java.util.Date;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ResultsSerialiser {
    private static final Logger LOG = Logger.getLogger(ResultsSerialiser.class.getName());
    
    /**
     * A Kryo instance must not be shared between threads, so each thread lazily builds its own on
     * its first get(). This avoids any locking.
     */
    private static final ThreadLocal<Kryo> kryos = new ThreadLocal<Kryo>() {
        @Override 
        protected Kryo initialValue() {
            Kryo kryo = new Kryo();
            
            // Fields annotated @FieldSerializer.Optional with one of these names, such as link and
            // permissions in SearchResult, are only written and read when that key is in the
            // context. Dropping a key silently removes that field from the byte stream.
            kryo.getContext().put("timesFound", true);
            kryo.getContext().put("link", true);
            kryo.getContext().put("permissions", true);
            // CompatibleFieldSerializer writes field names along with the values, so bytes can
            // still be read after fields are added to or removed from a class.
            kryo.setDefaultSerializer(CompatibleFieldSerializer.class);
            // Unregistered classes are still allowed and are written with their full class name.
            // Registration IDs follow the order of the calls below, so reordering or inserting a
            // line makes previously written bytes unreadable.
            kryo.setRegistrationRequired(false);
            
            kryo.register(Date.class);
            kryo.register(Confidence.class);
            kryo.register(NamedArea.class);
            kryo.register(FileDates.class);
            kryo.register(Instant.class);
            kryo.register(HashSet.class);       
            kryo.register(BaseResult.class);      
            kryo.register(SearchResult.class);
            kryo.register(PatternMatchResult.class);
            kryo.register(BaseResult.ResultType.class);
            kryo.register(BaseCommand.CommandType.class);
            kryo.register(ResultStatus.class);
            kryo.register(ResultStatusReason.class);
            kryo.register(FilePermission.class);
            kryo.register(RetrievalResult.class);
            return kryo;
        }
    };
    
    /**
     * Reads the class tag and then the object, and casts it to BaseResult. Any failure, including
     * truncated data or a failed cast, is logged and returns null, so callers must check for null.
     */
    public static BaseResult fromBytes(byte[] in){
        try(Input input = new Input(in)) {
            return (BaseResult) kryos.get().readClassAndObject(input);       
        }
        catch(Exception ex){
            LOG.log(Level.SEVERE, "Error in de-serialisation {0}", ex.getLocalizedMessage());
        }            
        return null;
    }
    
    /**
     * Writes the class tag and the object into an in-memory buffer. On failure it logs and returns
     * an empty array, never null.
     */
    public static byte[] toBytes(BaseResult sr){
        try(ByteArrayOutputStream baos = new ByteArrayOutputStream();
                Output out = new Output(baos)) {
            kryos.get().writeClassAndObject(out, sr);
            // Output keeps its own buffer, so without this flush toByteArray could return a short
            // or empty array.
            out.flush();
            return baos.toByteArray();
        }
        catch(Exception ex){
            LOG.log(Level.SEVERE, "Error in serialisation {0}", ex.getLocalizedMessage());
        }
         return new byte[0];   
    }
}
