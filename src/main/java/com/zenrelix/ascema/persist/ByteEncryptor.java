/*
 * Encrypts and decrypts byte arrays with Blowfish, using Cipher objects taken from two Commons
 * Pool pools: one holds ciphers set up for encryption, the other for decryption. Each pool's
 * nested factory holds its own SecretKey and uses it to set up every cipher it makes. Callers
 * reach the single instance through getInstance. encrypt and decrypt each borrow a cipher, run
 * doFinal on the whole input, and hand the cipher back.
 */
package com.zenrelix.ascema.persist;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

public class ByteEncryptor {
    
    /**
     * Holds encryption-mode ciphers, at most 4 because of the constructor's config; when all are
     * out, a borrower waits until one is returned.
     */
    private final ObjectPool<Cipher> encpool; 
    private final ObjectPool<Cipher> decpool; 
    
    /**
     * Pool factory whose ciphers are all set up in the one mode chosen at construction.
     */
    private static class CypherFactory extends BasePooledObjectFactory<Cipher> {

        /**
         * Built once per factory, so every cipher this factory creates shares the same key.
         */
        private  final SecretKey key =new SecretKey();
        private final int mode; 
        
        CypherFactory(boolean enc){
            if(enc){
                mode=Cipher.ENCRYPT_MODE;
            }else{
                mode=Cipher.DECRYPT_MODE;
            }
        }
        
        @Override
        public Cipher create()  {
            
               try {
                // Only the algorithm is named, so the provider's default mode and padding apply.
                Cipher cipher = Cipher.getInstance("Blowfish");
                cipher.init(mode, key.getKey());
                return cipher;
            } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException ex) {
                Logger.getLogger(ByteEncryptor.class.getName()).log(Level.SEVERE, null, ex);
            }
            // Reached only when building the cipher threw; the exception is logged and null is
            // returned.
            return null;
      
        }

        @Override
        public PooledObject<Cipher> wrap(Cipher c) {
             // Wraps the cipher so the pool can track its borrow state.
             return new DefaultPooledObject<Cipher>(c);
        }
        
    }
    
    
    /**
     * The JVM initialises this holder class only on the first getInstance call, so INSTANCE is
     * built lazily and only once.
     */
    private static class SingletonHolder{
        public static final ByteEncryptor INSTANCE=new ByteEncryptor();
    }
    
    public static ByteEncryptor getInstance(){
        return SingletonHolder.INSTANCE;
    }
    
    private ByteEncryptor(){
        GenericObjectPoolConfig<Cipher> config=new GenericObjectPoolConfig<Cipher>();
        // Both pools share this config, so each holds up to 4 ciphers, 8 in total.
        config.setMaxTotal(4);
        encpool=new GenericObjectPool<Cipher>(new CypherFactory(true),config);
        decpool=new GenericObjectPool<Cipher>(new CypherFactory(false),config);
    }
    

    public byte[] encrypt( byte[] in){
        
        // A null input returns null and a zero-length input returns that same array, without
        // touching the pool.
        if(in==null || in.length==0){
            return in;
        }
    
        Cipher cipher = null;
        try {
           cipher =encpool.borrowObject();
           // doFinal processes the whole input in one call and resets the cipher to its
           // initialised state, so the returned cipher can be reused for the next message.
           byte ret[]= cipher.doFinal(in);
           return ret;
            
        } catch (  IllegalBlockSizeException ex) {
            Logger.getLogger(ByteEncryptor.class.getName()).log(Level.SEVERE, null, ex);
        } catch ( BadPaddingException ex) {
            Logger.getLogger(ByteEncryptor.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            Logger.getLogger(ByteEncryptor.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            // always hand the cipher back so the pool cannot run dry
            if (cipher != null) {
                try {
                    encpool.returnObject(cipher);
                } catch (Exception ex) {
                    Logger.getLogger(ByteEncryptor.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        // Reached after any caught exception has been logged; the caller gets an empty array
        // rather than an exception.
        return "".getBytes();
    }
    
    
    /**
     * Mirrors encrypt using decpool; the input must be encrypt output made with the same key,
     * otherwise doFinal throws, the error is logged and an empty array comes back.
     */
    public byte[] decrypt(  byte[] in){
        
        
        if(in==null || in.length==0){
            return in;
        }
        Cipher cipher = null;
        try {                  
            cipher =decpool.borrowObject();
           byte ret[]=  cipher.doFinal(in);
           return ret;
        } catch ( IllegalBlockSizeException ex) {
            Logger.getLogger(ByteEncryptor.class.getName()).log(Level.SEVERE, null, ex);
        } catch ( BadPaddingException ex) {
            Logger.getLogger(ByteEncryptor.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            Logger.getLogger(ByteEncryptor.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            // always hand the cipher back so the pool cannot run dry
            if (cipher != null) {
                try {
                    decpool.returnObject(cipher);
                } catch (Exception ex) {
                    Logger.getLogger(ByteEncryptor.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        return "".getBytes();
    }
    
    
}
