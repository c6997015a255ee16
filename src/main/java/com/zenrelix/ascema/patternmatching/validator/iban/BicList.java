package com.zenrelix.ascema.patternmatching.validator.iban;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BicList {

    private static final Logger LOG = Logger.getLogger(BicList.class.getName());
    /**
     * Groups listed BICs by institution code, as one code may appear for several countries and
     * locations.
     */
    private final Map<String, List<Bic>> institutionCodesToCC = new HashMap<>();

    public BicList() {
        // A missing resource gives a null stream and the InputStreamReader constructor throws,
        // which the IOException catch does not handle.
        InputStream is = BicList.class.getClassLoader().getResourceAsStream("bics.txt");
        BufferedReader br = null;

        try {
            br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;

            while ((line = br.readLine()) != null) {
                try {
                    // A malformed line is logged and skipped so the rest of the list still loads.
                    Bic b = new Bic(line);
                    if (!institutionCodesToCC.containsKey(b.getInstitutionCode())) {
                        institutionCodesToCC.put(b.getInstitutionCode(), new ArrayList<>());
                    }
                    institutionCodesToCC.get(b.getInstitutionCode()).add(b);
                } catch (BicFormatException bicEx) {
                    LOG.warning(bicEx.getLocalizedMessage());
                }
            }
        } catch (IOException ex) {
            LOG.severe(ex.getLocalizedMessage());
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException ioe) {
                LOG.log(Level.WARNING, "Error while closing stream: {0}", ioe.getLocalizedMessage());
            }
        }
    }

    /**
     * Checks if a BIC code is a valid instance
     *
     * 1) the institution code and country code must match a listed BIC
     * 2) if the location code is XXX, then return true
     * 3) otherwise the location code must equal that listed BIC's location code
     *
     * @param in The BIC instance
     * @return Whether or not the code is a 'valid' instance
     */
    public boolean valid(Bic in) {
        if (institutionCodesToCC.containsKey(in.getInstitutionCode())) {
            List<Bic> bics = institutionCodesToCC.get(in.getInstitutionCode());

            for (Bic b : bics) {
                if (b.getCountryCode().equals(in.getCountryCode())) {
                    // Checked inside the loop, so XXX is accepted only if some listed entry has
                    // the same institution and country code.
                    if (in.getLocationCode().equalsIgnoreCase("XXX")) {
                        return true;
                    } else {
                        // Location codes are compared case-sensitively here, unlike the XXX test.
                        if (in.getLocationCode().equals(b.getLocationCode())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
