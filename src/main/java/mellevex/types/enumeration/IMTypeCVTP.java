/*
 * Lists conversion-type codes in a fixed order for selection and maps each code to a display text
 * that combines the code and its description.
 */
package mellevex.types.enumeration;

import java.util.Properties;

/**
 * Enumeration of conversion types with descriptive display texts.
 * @see IMType
 */
public class IMTypeCVTP extends IMTypeEnum{

    /**
     * Properties keeps no order, so this array alone fixes the order in which values are offered.
     */
    private static String[] ORDERED_VALUES = {"DI", "DF", "DRW", "DV", "SI", "SD", "SYN", "WSD"};
    private static Properties CVTP_DB;

    static
    {
        CVTP_DB = new Properties();
        CVTP_DB.setProperty("DV", "DV - Digitized Video");
        CVTP_DB.setProperty("DI", "DI - Digital Interface");
        CVTP_DB.setProperty("DF", "DF - Digitized Film");
        CVTP_DB.setProperty("WSD", "WSD - Workstation");
        CVTP_DB.setProperty("SD", "SD - Scanned Document");
        CVTP_DB.setProperty("SI", "SI - Scanned Image");
        CVTP_DB.setProperty("DRW", "DRW - Drawing");
        CVTP_DB.setProperty("SYN", "SYN - Synthetic Image");
    }

    /**
     * @return an array containing the possible enum values
     */
    public String[] enumValues()
    {   return ORDERED_VALUES;  }
    
    public boolean isStrictEnum(String field) 
    {   return isStrictEnum(field, true);   }

    public String displayText(String value) {
        // Null or unknown codes give an empty string; for example, "DV" gives "DV - Digitized
        // Video".
        return (value == null) ? "" : CVTP_DB.getProperty(value, "");
    }

}
