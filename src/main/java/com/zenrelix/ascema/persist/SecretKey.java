/*
 * Builds a Blowfish key by hashing, with SHA-1, a password string assembled around a cache key.
 * The cache key is read from SettingsFile, or derived from processor identifiers and saved back
 * when the stored one is empty.
 */
package com.zenrelix.ascema.persist;

import com.zenrelix.ascema.core.settings.SettingsFile;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.spec.SecretKeySpec;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.HardwareAbstractionLayer;

public class SecretKey {
    
    private final SecretKeySpec key;
    private final String pwd;

    public SecretKey() {
        
        this.pwd="<PWD_PREFIX>"+getCacheKey()+"<PWD_SUFFIX>";
        // getBytes uses the platform default charset.
        byte[] pw=pwd.getBytes();
        
        MessageDigest sha = null;
        try {
            sha = MessageDigest.getInstance("SHA-1");
            pw = sha.digest(pw);
            // The SHA-1 digest is 20 bytes; copyOf extends it to 32 by appending 12 zero bytes,
            // giving a 256-bit key.
            pw= Arrays.copyOf(pw, 32);
        } catch (NoSuchAlgorithmException ex) {
            // If SHA-1 is unavailable, pw is left as the raw password bytes.
            Logger.getLogger(SecretKey.class.getName()).log(Level.SEVERE, null, ex);
        }
        
       key = new SecretKeySpec(pw, "Blowfish");
       
    }

    public String getPwd() {
        return pwd;
    }

    public SecretKeySpec getKey() {
        return key;
    }
    
    // stored cache key, or one derived from the processor identity on first use
    private String getCacheKey(){
        
        String ret=SettingsFile.getInstance().getCacheKey();
       if (ret.isEmpty()) {
            SystemInfo si = new SystemInfo();
            HardwareAbstractionLayer hal = si.getHardware();
            CentralProcessor.ProcessorIdentifier p = hal.getProcessor().getProcessorIdentifier();

            ret = p.getFamily() + p.getIdentifier() + "<CACHE_KEY_SALT>" + p.getProcessorID() + p.getModel();
            // Saved back so that later constructions find a non-empty key and reuse it.
            SettingsFile.getInstance().setCacheKey(ret);   

       }   
        
       return ret;
        
    }
    
    
}
