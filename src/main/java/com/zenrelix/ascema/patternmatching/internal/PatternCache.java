/*
 * Creates and caches pattern checks by name. Keyword lists and fully loaded dictionaries sit in
 * Guava loading caches bounded by size and expiring 100 minutes after being written; evicted
 * entries are rebuilt through KeywordList.fromName or DictionaryPattern.fromName on the next
 * request. createBuiltInPattern turns a pattern name plus context words into an IPatternCheck. It
 * reuses a cached stateless base when one exists, otherwise builds one through the static
 * createPatternBase switch. For stateless bases it returns a new StatefulPatternWrapper around the
 * shared base on every call. Every instance method is synchronized on the PatternCache, which is
 * what guards the plain HashMap field.
 */
package com.zenrelix.ascema.patternmatching.internal;

import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.PatternFactory;
import com.zenrelix.ascema.patternmatching.patterns.CreditCard;
import com.zenrelix.ascema.patternmatching.patterns.DictionaryPattern;
import com.zenrelix.ascema.patternmatching.patterns.IBAN;
import com.zenrelix.ascema.patternmatching.patterns.IPAll;
import com.zenrelix.ascema.patternmatching.patterns.IPNotPrivate;
import com.zenrelix.ascema.patternmatching.patterns.KeywordList;
import com.zenrelix.ascema.patternmatching.patterns.MRIDZone;
import com.zenrelix.ascema.patternmatching.patterns.MRPassportZone;
import com.zenrelix.ascema.patternmatching.patterns.MacAddr;
import com.zenrelix.ascema.patternmatching.patterns.Swift;
import com.zenrelix.ascema.patternmatching.patterns.TruePattern;
import com.zenrelix.ascema.patternmatching.patterns.at.AustrianTax;
import com.zenrelix.ascema.patternmatching.patterns.au.AUMedicareNumber;
import com.zenrelix.ascema.patternmatching.patterns.au.AUTFN;
import com.zenrelix.ascema.patternmatching.patterns.be.BEIDCard;
import com.zenrelix.ascema.patternmatching.patterns.be.BENatNum;
import com.zenrelix.ascema.patternmatching.patterns.bg.BGUcv;
import com.zenrelix.ascema.patternmatching.patterns.br.CPFNumber;
import com.zenrelix.ascema.patternmatching.patterns.br.RGNumber;
import com.zenrelix.ascema.patternmatching.patterns.ca.CASin;
import com.zenrelix.ascema.patternmatching.patterns.credentials.AWSAccessKeyID;
import com.zenrelix.ascema.patternmatching.patterns.credentials.AWSSecretKey;
import com.zenrelix.ascema.patternmatching.patterns.credentials.IAMIdentifier;
import com.zenrelix.ascema.patternmatching.patterns.credentials.SSHPrivateKey;
import com.zenrelix.ascema.patternmatching.patterns.crypto.BitcoinAddress;
import com.zenrelix.ascema.patternmatching.patterns.crypto.BitcoinCashAddress;
import com.zenrelix.ascema.patternmatching.patterns.crypto.DashAddress;
import com.zenrelix.ascema.patternmatching.patterns.crypto.DogeCoinAddress;
import com.zenrelix.ascema.patternmatching.patterns.crypto.EthereumAddress;
import com.zenrelix.ascema.patternmatching.patterns.crypto.LiteCoinAddress;
import com.zenrelix.ascema.patternmatching.patterns.crypto.RippleAddress;
import com.zenrelix.ascema.patternmatching.patterns.de.DEPassport;
import com.zenrelix.ascema.patternmatching.patterns.de.DETaxId;
import com.zenrelix.ascema.patternmatching.patterns.de.IDCard;
import com.zenrelix.ascema.patternmatching.patterns.dk.DKPin;
import com.zenrelix.ascema.patternmatching.patterns.email.EmailAddress;
import com.zenrelix.ascema.patternmatching.patterns.encrypted.EncryptedFilePattern;
import com.zenrelix.ascema.patternmatching.patterns.es.ESPassport;
import com.zenrelix.ascema.patternmatching.patterns.es.ESSSN;
import com.zenrelix.ascema.patternmatching.patterns.es.NIF;
import com.zenrelix.ascema.patternmatching.patterns.fi.HETU;
import com.zenrelix.ascema.patternmatching.patterns.fr.CNI;
import com.zenrelix.ascema.patternmatching.patterns.fr.FRPassport;
import com.zenrelix.ascema.patternmatching.patterns.fr.FRTin;
import com.zenrelix.ascema.patternmatching.patterns.fr.NIR;
import com.zenrelix.ascema.patternmatching.patterns.gtin.Gtin12;
import com.zenrelix.ascema.patternmatching.patterns.gtin.Gtin13;
import com.zenrelix.ascema.patternmatching.patterns.gtin.Gtin14;
import com.zenrelix.ascema.patternmatching.patterns.gtin.Gtin8;
import com.zenrelix.ascema.patternmatching.patterns.gtin.ISBN;
import com.zenrelix.ascema.patternmatching.patterns.gtin.ISMN;
import com.zenrelix.ascema.patternmatching.patterns.gtin.ISSN;
import com.zenrelix.ascema.patternmatching.patterns.gtin.SSCC;
import com.zenrelix.ascema.patternmatching.patterns.ie.IEDrivingLicence;
import com.zenrelix.ascema.patternmatching.patterns.ie.IEPassport;
import com.zenrelix.ascema.patternmatching.patterns.ie.PPSNumber;
import com.zenrelix.ascema.patternmatching.patterns.in.AadharNumber;
import com.zenrelix.ascema.patternmatching.patterns.in.IndiaPassportNumber;
import com.zenrelix.ascema.patternmatching.patterns.in.PANNumber;
import com.zenrelix.ascema.patternmatching.patterns.is.ISIdNum;
import com.zenrelix.ascema.patternmatching.patterns.it.ITFiscalCode;
import com.zenrelix.ascema.patternmatching.patterns.nl.BSN;
import com.zenrelix.ascema.patternmatching.patterns.no.NOBirthNo;
import com.zenrelix.ascema.patternmatching.patterns.pl.PLNip;
import com.zenrelix.ascema.patternmatching.patterns.pl.PLPesel;
import com.zenrelix.ascema.patternmatching.patterns.pt.PortugalNIF;
import com.zenrelix.ascema.patternmatching.patterns.se.SEPersonalNum;
import com.zenrelix.ascema.patternmatching.patterns.tw.TWNationalIDNum;
import com.zenrelix.ascema.patternmatching.patterns.uk.CHINumber;
import com.zenrelix.ascema.patternmatching.patterns.uk.NHSNumber;
import com.zenrelix.ascema.patternmatching.patterns.uk.NationalInsuranceNumber;
import com.zenrelix.ascema.patternmatching.patterns.uk.TaxpayerReference;
import com.zenrelix.ascema.patternmatching.patterns.uk.UKBankAccount;
import com.zenrelix.ascema.patternmatching.patterns.uk.UKDrivingLicence;
import com.zenrelix.ascema.patternmatching.patterns.uk.UKPassport;
import com.zenrelix.ascema.patternmatching.patterns.us.ABANumber;
import com.zenrelix.ascema.patternmatching.patterns.us.Cusip;
import com.zenrelix.ascema.patternmatching.patterns.us.NPI;
import com.zenrelix.ascema.patternmatching.patterns.us.USDEANumber;
import com.zenrelix.ascema.patternmatching.patterns.us.USItin;
import com.zenrelix.ascema.patternmatching.patterns.us.USPassport;
import com.zenrelix.ascema.patternmatching.patterns.us.USSocialSecurityNumber;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatternCache {
    private static final Logger LOG = Logger.getLogger(PatternCache.class.getName());
    
    /**
     * Holds at most 20 keyword lists. A miss, or an entry written more than 100 minutes ago, runs
     * the loader; a ParseException from KeywordList.fromName reaches callers of get wrapped in an
     * ExecutionException.
     */
    private final LoadingCache<String, KeywordList> keywordListCache = CacheBuilder.newBuilder()
            .maximumSize(20) 
            .expireAfterWrite(100, TimeUnit.MINUTES)  
            .build(
                    new CacheLoader<String, KeywordList>() {
                        @Override
                        public KeywordList load(String key) throws ParseException
                        {
                            return KeywordList.fromName(key);
                        }
                    });
    
    /**
     * Keyed by pattern name plus the string form of the context words, so the same pattern with
     * different context words gets separate entries. Only bases whose isStateless returns true are
     * put here, and nothing in this class removes entries, so the map grows with each distinct
     * key.
     */
    private final Map<String, StatelessPatternBase> otherPatternsCache = new HashMap<>();
    
    /**
     * Only three dictionaries are kept because each is loaded with its full contents. Requesting
     * more distinct names than that evicts older entries, and a later request for an evicted name
     * runs the loader again.
     */
    private final LoadingCache<String, ? extends DictionaryPattern> dictionaryCache = CacheBuilder.newBuilder()
            .maximumSize(3) 
            .expireAfterWrite(100, TimeUnit.MINUTES)  
            .build(
                    new CacheLoader<String, DictionaryPattern>() {
                        @Override
                        public DictionaryPattern load(String key) throws ParseException
                        {
                            // Unlike createPatternBase, which asks BuiltInDictionaries for
                            // descriptors with load set to false, this loader goes through
                            // DictionaryPattern.fromName with true.
                            return DictionaryPattern.fromName(key, true);
                        }
                    });
    
    
    /**
     * @param name
     * @return DictionaryPattern for <code>name</code>
     * @throws ParseException 
     */
    public synchronized DictionaryPattern getDictionary(String name) throws ParseException
    {
        try
        {            
            // On a miss Guava calls the loader above. An ExecutionException wrapping the loader's
            // failure is logged and rethrown as a ParseException with the cause's message and
            // error offset 0, so callers handle a single checked exception type.
            return dictionaryCache.get(name);
        }
        catch (ExecutionException ex)
        {
            Logger.getLogger(PatternCache.class.getName()).log(Level.SEVERE, null, ex);
            throw new ParseException(ex.getLocalizedMessage(), 0);
        }
    }    
    
    public synchronized KeywordList getKeywordList(String name) throws ParseException
    {
        try
        {            
            // Same miss handling and exception conversion as getDictionary, applied to the
            // keyword-list cache.
            return keywordListCache.get(name);
        }
        catch (ExecutionException ex)
        {
            Logger.getLogger(PatternCache.class.getName()).log(Level.SEVERE, null, ex);
            throw new ParseException(ex.getLocalizedMessage(), 0);
        }
    }    
    
    /**
     * Creates a PatternCheck based on the ID of the pattern
     * @param patternName something from BuiltInPatternNames
     * @param contextWords : Context words associated with the pattern
     * @return A pattern check the name matches an existing pattern or empty if it does not match
     */
    public synchronized Optional<IPatternCheck> createBuiltInPattern(String patternName, PatternContextWords contextWords)
    {
        // The key is the name followed by the string form of getWords(). For example, if
        // patternName is "UK_NI" and getWords() returns a list holding ni and insurance, the key
        // is "UK_NI[ni, insurance]". contextWords must not be null, and because the key is built
        // first, that holds even for TRUE_PATTERN requests.
        String key = patternName + contextWords.getWords().toString();
        
        // Already exists
        if (otherPatternsCache.containsKey(key))
        {
            // A cache hit returns a new wrapper around the shared base. Each caller gets its own
            // wrapper object while the base itself is reused.
            return Optional.of(new StatefulPatternWrapper(otherPatternsCache.get(key)));
        }
        // Tested by prefix rather than equality, so any name beginning with the TRUE_PATTERN text
        // yields a new, uncached TruePattern. This check must come before createPatternBase, whose
        // switch has no case for such names and would return null.
        if (patternName.startsWith(BuiltInPatternNames.TRUE_PATTERN.toString()))
        {
            return Optional.of(new TruePattern());
        }
        
        // A null base covers unknown names, dictionaries that could not be built, and enum
        // constants the switch does not handle; all of them become an empty Optional here.
        StatelessPatternBase base = createPatternBase(patternName, contextWords);
        if (base == null)
        {
            return Optional.empty();
        }
        if (base.isStateless())
        {
            // cache the stateless base and hand out a fresh wrapper around it
            otherPatternsCache.put(key, base);
            // Caching happens only on this branch, so later requests with the same key take the
            // early return above instead of building a new base.
            return Optional.of(new StatefulPatternWrapper(base));
        } 
        else if (base instanceof IPatternCheck)
        {
            // A base that is not stateless but already implements IPatternCheck is returned as is
            // and not cached, so every request builds a new instance through createPatternBase.
            IPatternCheck pc = (IPatternCheck)base;
            return Optional.of(pc);
        }
        else if (base instanceof SSHPrivateKey)
        {
            // special case
            return Optional.of(new StatefulPatternWrapper(base));
        }
        
        // Reached only by a base that is not stateless, does not implement IPatternCheck and is
        // not an SSHPrivateKey. It is logged and the caller receives an empty Optional.
        LOG.log(Level.SEVERE, "Something went wrong creating {0}", patternName);
        return Optional.empty();        
    }
    
    /**
     * Static and unsynchronized, and it reads no PatternCache fields. Built-in dictionary names
     * are checked first; the name is then resolved with Enum.valueOf, so it must equal a
     * constant's declared name exactly. Failures return null rather than an empty Optional, and
     * createBuiltInPattern relies on that null check.
     */
    public static StatelessPatternBase createPatternBase(String patName, PatternContextWords contextWords)
    { 
        if (BuiltInDictionaries.isBuiltIn(patName))
        {
            BuiltInDictionaries bid = new BuiltInDictionaries();
            // Passing false asks for the descriptor form, so this path reads no dictionary
            // resource file.
            Optional<DictionaryPattern> ret = bid.get(patName, false);
            if (ret.isPresent())
            {
                return ret.get();
            }

            LOG.log(Level.WARNING, "Failed to create dictionary {0}", patName);
            return null;
        }            
        
        BuiltInPatternNames name;
        try 
        {
            // valueOf is case-sensitive: "uk_ni" in lower case has no matching constant and throws
            // IllegalArgumentException, which is caught below.
            name = BuiltInPatternNames.valueOf(patName);
        }
        catch (IllegalArgumentException ex)
        {
            // Logged under PatternFactory's logger name rather than this class's, which matters
            // when filtering log output.
            Logger.getLogger(PatternFactory.class.getName()).log(Level.WARNING, "No Pattern called {0}", patName);
            return null;
        }
        
        // Each case delegates to the pattern class's static build method. IBAN, MRPassportZone,
        // MRIDZone and EncryptedFilePattern take no context words, so the caller's words have no
        // effect on those patterns beyond forming part of the cache key. A new BuiltInPatternNames
        // constant needs a case here, or it falls to default.
        switch (name)
        {
            case AWS_ACCESS_KEY_ID:
                return AWSAccessKeyID.build(contextWords);
            case AWS_SECRET_ACCESS_KEY:
                return AWSSecretKey.build(contextWords);
            case SSH_PRIVATE_KEY:
                // createBuiltInPattern has a dedicated branch for SSHPrivateKey bases: one that is
                // neither stateless nor an IPatternCheck is still wrapped instead of rejected.
                return SSHPrivateKey.build(contextWords);
            case IAM_ID:
                return IAMIdentifier.build(contextWords);
            case CREDIT_CARD:
                return CreditCard.build(contextWords);
            case EMAIL_ADDR:
                return EmailAddress.build(contextWords);
            case IP_ALL:
                return IPAll.build(contextWords);
            case IP_EXCLUDE_PRIVATE:
                return IPNotPrivate.build(contextWords);
            case MAC_ADDR:
                return MacAddr.build(contextWords);
            case IBAN:
                return IBAN.build();
            case SWIFT:
                return Swift.build(contextWords);
            case NO_BIRTH_NUM:
                return NOBirthNo.build(contextWords);
            case BITCOIN_CASH_ADDR:
                return BitcoinCashAddress.build(contextWords);
            case BITCOIN_ADDR:
                return BitcoinAddress.build(contextWords);
            case DASH:
                return DashAddress.build(contextWords);
            case DOGECOIN:
                return DogeCoinAddress.build(contextWords);
            case ETHEREUM:
                return EthereumAddress.build(contextWords);
            case LITECOIN:
                return LiteCoinAddress.build(contextWords);
            case RIPPLE:
                return RippleAddress.build(contextWords);
            case AT_TIN:
                return AustrianTax.build(contextWords);
            case AU_TFN:
                return AUTFN.build(contextWords);
            case AU_MEDICARE_NUMBER:
                return AUMedicareNumber.build(contextWords);
            case CA_SIN:
                return CASin.build(contextWords);
            case BE_NAT_NUM:
                return BENatNum.build(contextWords);
            case BE_ID_CARD:
                return BEIDCard.build(contextWords);
            case BG_UCN:
                return BGUcv.build(contextWords);
            case BR_CPF:
                return CPFNumber.build(contextWords);
            case BR_RG:
                return RGNumber.build(contextWords);
            case DE_PASSPORT:
                return DEPassport.build(contextWords);
            case DE_ID_CARD:
                return IDCard.build(contextWords);
            case DE_TAX_ID:
                return DETaxId.build(contextWords);
            case DK_PIN:
                return DKPin.build(contextWords);
            case ES_NIF:
                return NIF.build(contextWords);
            case ES_SSN:
                return ESSSN.build(contextWords);
            case ES_PASSPORT:
                return ESPassport.build(contextWords);
            case FI_HETU:
                return HETU.build(contextWords);
            case FR_CNI:
                return CNI.build(contextWords);
            case FR_TIN:
                return FRTin.build(contextWords);
            case FR_NIR_INSEE:
                return NIR.build(contextWords);
            case FR_PASSPORT:
                return FRPassport.build(contextWords);
            case IE_PPS:
                return PPSNumber.build(contextWords);
            case IE_PASSPORT:
                return IEPassport.build(contextWords);
            case IE_DRIVING_LICENCE:
                return IEDrivingLicence.build(contextWords);
            case IN_AADHAR:
                return AadharNumber.build(contextWords);
            case IN_PAN:
                return PANNumber.build(contextWords);
            case IN_PASSPORT:
                return IndiaPassportNumber.build(contextWords);
            case IS_ID_NUM:
                return ISIdNum.build(contextWords);
            case IT_FISCAL_CODE:
                return ITFiscalCode.build(contextWords);
            case MR_PASS_ZONE:
                return MRPassportZone.build();
            case MR_ID_CARD:
                return MRIDZone.build();
            case NL_BSN:
                return BSN.build(contextWords);
            case PL_NIP:
                return PLNip.build(contextWords);
            case PL_PESEL:
                return PLPesel.build(contextWords);
            case PT_NIF:
                return PortugalNIF.build(contextWords);
            case SE_PN:
                return SEPersonalNum.build(contextWords);
            case UK_NI:
                return NationalInsuranceNumber.build(contextWords);
            case US_SSN:
                return USSocialSecurityNumber.build(contextWords);
            case UK_BANK_ACCOUNT:
                return UKBankAccount.build(contextWords);
            case UK_CHI:
                return CHINumber.build(contextWords);
            case UK_DRIVING:
                return UKDrivingLicence.build(contextWords);
            case UK_NHS:
                return NHSNumber.build(contextWords);
            case UK_PASSPORT:
                return UKPassport.build(contextWords);
            case UK_TAX_NUM:
                return TaxpayerReference.build(contextWords);
            case US_DEA_NUMBER:
                return USDEANumber.build(contextWords);
            case US_BANK_ROUTING_MICR:
                return ABANumber.build(contextWords);
            case US_HEALTHCARE_NPI:
                return NPI.build(contextWords);
            case US_PASSPORT:
                return USPassport.build(contextWords);
            case US_ITIN:
                return USItin.build(contextWords);
            case US_CUSIP:
                return Cusip.build(contextWords);
            case GTIN12:
                return Gtin12.build(contextWords);
            case GTIN13:
                return Gtin13.build(contextWords);
            case GTIN14:
                return Gtin14.build(contextWords);
            case GTIN8:
                return Gtin8.build(contextWords);
            case ISSN:
                return ISSN.build(contextWords);
            case ISBN:
                return ISBN.build(contextWords);
            case ISMN:
                return ISMN.build(contextWords);
            case SSCC:
                return SSCC.build(contextWords);
            case TW_NIDC:
                return TWNationalIDNum.build(contextWords);

                
            case ENCRYPTED_FILE:
                return EncryptedFilePattern.build();
                
            // Reached by constants without a case above, such as TRUE_PATTERN, which
            // createBuiltInPattern intercepts by prefix before calling this method. The result is
            // null, which createBuiltInPattern turns into an empty Optional.
            default:
                Logger.getLogger(PatternFactory.class.getName()).log(Level.WARNING, "Failed to get builtin pattern from {0}", name);
                return null;
        }
    }
}
