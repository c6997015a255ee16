package com.zenrelix.ascema.domainmodelpublic.pattern;

/**
 * Icd rules are numbered as ICD-1 ICD-2 etc, but the name used here cannot start with a number
 */
public enum BuiltInPatternNames {
    AWS_ACCESS_KEY_ID,
    AWS_SECRET_ACCESS_KEY,
    SSH_PRIVATE_KEY,
    IAM_ID,
    BITCOIN_ADDR,
    BITCOIN_CASH_ADDR,
    DASH,
    DOGECOIN,
    LITECOIN,
    RIPPLE,
    ETHEREUM,
    CREDIT_CARD,
    IBAN,
    SWIFT,
    MR_PASS_ZONE,
    MR_ID_CARD,
    IP_EXCLUDE_PRIVATE,
    IP_ALL,
    MAC_ADDR,
    EMAIL_ADDR,
    ENCRYPTED_FILE,

    /**
     * Entries from here to CLASSIFICATION mirror SpecialPatternType and general pattern kinds
     * rather than fixed identifier formats.
     */
    TRUE_PATTERN,
    /**
     * Letters lead the name because an enum constant cannot begin with a digit.
     */
    ICD_9_CM,
    ICD_10_CM,
    ICD_11,
    FILENAME,
    METADATA,
    LISTKEYWORD,
    KEYWORD,
    SIMILAR_FILE,
    REGEX,
    MIP_LABEL,
    CLASSIFICATION,
    UK_NI, // National Insurance Number

    UK_DRIVING, // Driving licence


    UK_NHS, // national health service number


    UK_PASSPORT,
    UK_TAX_NUM,
    UK_CHI,

    UK_BANK_ACCOUNT, // Bank account number
    UK_POSTCODE, // Post code


    US_DEA_NUMBER,
    US_SSN, // US social security number
    US_PASSPORT, // US passport number

    US_BANK_ROUTING_MICR,
    US_HEALTHCARE_NPI,
    US_CUSIP, // US CUSIP
    US_ITIN,//  US Individual taxpayer identification

    AT_TIN,// AT tax ID



    AU_TFN,// AU tax file number
    AU_MEDICARE_NUMBER,//Australian Medicare Number



    BE_NAT_NUM, // BE National number
    BE_ID_CARD,// BE Identity card


    BG_UCN,// BG uniform civil number



    BR_CPF, // BR Individual taxpayer registry


    BR_RG, //BR identity number

    CA_SIN, // CA Social insurance number


    DE_PASSPORT, // DE passport number
    DE_ID_CARD,// DE Identity Card
    DE_TAX_ID,


    DK_PIN, // Denmark identification number


    ES_NIF, // ES Fiscal identification number
    ES_SSN, // ES Social security number
    ES_PASSPORT, // ES passport




    FI_HETU, // FI Identity number


    FR_CNI,// FR Identity card number

    FR_NIR_INSEE,// FR Social security number: National Institute for Statistics and Economic Studies

    FR_PASSPORT, // FR passport number
    FR_TIN,// FR Tax identification number (French)


    IE_PPS, // IE Personal Public Service Number (PPS)
    IE_PASSPORT,
    IE_DRIVING_LICENCE,

    IN_AADHAR,// IN Aadhaar number
    IN_PAN,// IN PAN is a 10-digit alphanumeric identifier
    IN_PASSPORT, // IN Passport Number




    IS_ID_NUM, // IS Identity Number


    IT_FISCAL_CODE, // IT Fiscal code


    NL_BSN, // NL Burgerservicenummer, national identification number

    NO_BIRTH_NUM,


    PL_NIP,// PL Tax Identification Number (NIP)
    PL_PESEL,


    PT_NIF, // PT Tax Identification Number (NIF)

    SE_PN, // SE Personal Number






    /**
     * Product and publication number formats follow, grouped together without country prefixes.
     */
    GTIN8,
    GTIN12,
    GTIN13,
    GTIN14,

    ISBN,

    ISSN,

    ISMN,

    SSCC,

    TW_NIDC // Taiwan Identity Card Numbers
}
