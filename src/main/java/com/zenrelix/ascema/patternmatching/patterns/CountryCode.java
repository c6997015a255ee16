/*
 * Enumerates supported countries, each carrying a two-letter and a three-letter code fixed at
 * declaration.
 */
package com.zenrelix.ascema.patternmatching.patterns;

public enum CountryCode {
	AUSTRALIA("AU", "AUS"), 
	AUSTRIA("AT", "AUT"), 
	BRAZIL("BR", "BRA"), 
	BELGIUM("BE", "BEL"), 
	BULGARIA("BG", "BGR"), 
	CANADA("CA", "CAN"), 
	DENMARK("DK", "DNK"), 
	FINLAND("FI", "FIN"), 
	FRANCE("FR", "FRA"), 
	GERMAN("DE", "DEU"), 
	ICELAND("IS", "ISL"), 
	INDIA("IN", "IND"),
	IRELAND("IE", "IRL"), 
	ITALY("IT", "ITA"), 
	NETHERLAND("NL", "NLD"), 
	NEWZEALAND("NZ", "NZL"), 
	NIGER("NE", "NER"),
	NORWAY("NO", "NOR"), 
	POLAND("PL", "POL"), 
	PORTUGAL("PT", "PRT"), 
	SPAIN("ES", "ESP"), 
	SWEDEN("SE", "SWE"), 
	SWITZERLAND("CH", "CHE"),
	UNITED_KINGDOM("UK", "GBR"),USA("US", "USA");
			
	/**
	 * Public and final, so they can be read directly as well as through the getters.
	 */
	public final String alpha2Code;
	public final String alpha3Code;
	
	CountryCode(String alpha2Code, String alpha3Code) {
		this.alpha2Code = alpha2Code; 
		this.alpha3Code = alpha3Code;
	}
	
	/**
	 * Returns the two-letter code, exactly as getAlpha2Code does.
	 */
	public String getCode() {return alpha2Code;}

	public String getAlpha2Code() {return alpha2Code;}
	
	public String getAlpha3Code() {return alpha3Code;}
}
