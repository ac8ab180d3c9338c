/*
 * Field type for a normality flag that is stored as the numeric codes -10, 0 and 10, accepted as
 * words or numbers and shown as configurable text. Static getters and setters read and write
 * gui.conf options through IMEnv and IMProperties. convertValue turns input into NORMAL or
 * ABNORMAL, deciding unknown input by the isUnknownNormal option, and displayText, convertSQL and
 * filterSQLEqualsClause all build on it. The field is display only: input returns the display text
 * and selectField returns a non-breaking space.
 */
package mellevex.types.enumeration;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.IOException;
import java.util.Properties;

public class IMTypeni extends IMTypeEnum {

    /**
     * Configuration key used by both the label getter and setter, so they stay in step.
     */
    public static final String NORMALITYLABEL = "nameOfNormality";

    /**
     * Maps the word or numeric form to the stored SQL code; numeric keys map to themselves so
     * values that are already codes pass through.
     */
    private static Properties SQL_PROPERTIES = new Properties();
    /**
     * Maps to the canonical word, with "MED" and "0" both meaning UNKNOWN.
     */
    private static Properties DCM_PROPETIES = new Properties();

    static {
        SQL_PROPERTIES.setProperty("ABNORMAL", "-10");
        SQL_PROPERTIES.setProperty("UNKNOWN", "0");
        SQL_PROPERTIES.setProperty("NORMAL", "10");
        SQL_PROPERTIES.setProperty("-10", "-10");
        SQL_PROPERTIES.setProperty("0", "0");
        SQL_PROPERTIES.setProperty("10", "10");

        DCM_PROPETIES.setProperty("ABNORMAL", "ABNORMAL");
        DCM_PROPETIES.setProperty("MED", "UNKNOWN");
        DCM_PROPETIES.setProperty("NORMAL", "NORMAL");
        DCM_PROPETIES.setProperty("-10", "ABNORMAL");
        DCM_PROPETIES.setProperty("0", "UNKNOWN");
        DCM_PROPETIES.setProperty("10", "NORMAL");
    }

    /**
     * Anything except exactly "false" counts as true, so "FALSE" or "no" still enable the option;
     * the other two flag getters follow the same rule.
     */
    public static boolean isNormalByDefault() {
        return !"false".equals(IMEnv.getConfigProperty(IMEnv.GUI_CONF, "isNormalByDefault"));
    }

    public static boolean isNormalityShown() {
        return !"false".equals(IMEnv.getConfigProperty(IMEnv.GUI_CONF, "showNormality"));
    }


    public static boolean isUnknownNormal() {
        return !"false".equals(IMEnv.getConfigProperty(IMEnv.GUI_CONF, "isUnknownNormal"));
    }

    public static String getNormalityLabel() {
        return IMEnv.getConfigProperty(IMEnv.GUI_CONF, NORMALITYLABEL, "Normal:");
    }

    public static String getNormalValue() {
        return IMEnv.getConfigProperty(IMEnv.GUI_CONF, "normalValue", "Normal");
    }

    public static String getAbnormalValue() {
        return IMEnv.getConfigProperty(IMEnv.GUI_CONF, "abnormalValue", "Alert");
    }


    /**
     * Writes "true" or "false" into gui.conf under the CONF environment directory, the same
     * strings the matching getter compares against.
     */
    public static void setNormalByDefault(boolean isNomal) {
        IMProperties.setValueInFile(
            IMEnvBase.getEnv("CONF") + "/gui.conf", "isNormalByDefault", "" + isNomal);
    }

    public static void setNormalityShown(boolean isShown) {
        IMProperties.setValueInFile(
            IMEnvBase.getEnv("CONF") + "/gui.conf", "showNormality", "" + isShown);
    }


    public static void setUnknownNormal(boolean isNomal) {
        IMProperties.setValueInFile(
            IMEnvBase.getEnv("CONF") + "/gui.conf", "isUnknownNormal", "" + isNomal);
    }

    /**
     * Null or empty input is ignored, so these three setters cannot clear a stored text.
     */
    public static void setNormalityLabel(String label) {
        if (label != null && label.length() > 0) {
            IMProperties.setValueInFile(
                IMEnvBase.getEnv("CONF") + "/gui.conf", NORMALITYLABEL, label);
        }
    }

    public static void setNormalValue(String value) {
        if (value != null && value.length() > 0) {
            IMProperties.setValueInFile(
                IMEnvBase.getEnv("CONF") + "/gui.conf", "normalValue", value);
        }
    }

    public static void setAbnormalValue(String value) {
        if (value != null && value.length() > 0) {
            IMProperties.setValueInFile(
                IMEnvBase.getEnv("CONF") + "/gui.conf", "abnormalValue", value);
        }
    }

    /**
     * Null, "", "UNKNOWN", "0" and "MED" become NORMAL or ABNORMAL by the option, so UNKNOWN is
     * never returned; "-10" gives "ABNORMAL", "10" gives "NORMAL", and an unlisted value such as
     * "X" comes back unchanged.
     */
    public static String convertValue(String value) {
        if (null == value || value.length() == 0 ||
            "UNKNOWN".equals(value) || "0".equals(value) || "MED".equals(value)) {
            // if unknown value
            if (isUnknownNormal()) {
                return "NORMAL";
            }
            return "ABNORMAL";
        } else if (DCM_PROPETIES.containsKey(value)) {
            // if value or numeric equivalent
            return (String)DCM_PROPETIES.get(value);
        }
        return value;
    }

    /**
     * Displaying the configured normal or abnormal text for the value
     */
    public String displayText(String value) {
        // Any result other than NORMAL, including unrecognised pass-through values, shows the
        // abnormal text.
        value = convertValue(value);
        if ("NORMAL".equals(value)) {
            return getNormalValue();
        }
        return getAbnormalValue();
    }

    /**
     * Displaying the value, no input form!
     */
    public String input(String name, String value, boolean allign_right,
                        IMSession mySession, Properties p) throws IOException {
        return displayText(value);
    }


    public String selectField(String name, String value, String cssClass,
                              IMBaseFieldManager fieldm) throws IOException {
        return "&nbsp;";
    }


    /**
     * "NORMAL" gives "10"; null gives "10" or "-10" depending on the option; an unrecognised "X"
     * passes through convertValue unchanged and gives null, and "0" is never produced.
     */
    public String convertSQL(String sqlVal) {
        return SQL_PROPERTIES.getProperty(convertValue(sqlVal));
    }


    /**
     * Only abnormal and normal are offered as choices; unknown has no entry.
     */
    static private String[] VALUE_ORDER = new String[]{ "-10","10" };

    public String[] enumValues() {
        return VALUE_ORDER;
    }

    /**
     * Null, blank or unmapped input falls back to the UNKNOWN code 0; "NORMAL" gives 10, while
     * "MED" gives 0 because it has no SQL code, and the unknown-as-normal option is not applied
     * here.
     */
    public static int getNumeric(String value) {
        int status = 0;
        try {
            status = Integer.parseInt(
                (null == value || value.trim().length() == 0)?
                SQL_PROPERTIES.getProperty("UNKNOWN") :
                SQL_PROPERTIES.getProperty(value, SQL_PROPERTIES.getProperty("UNKNOWN"))
                );
        } catch(Throwable t) {
            // ignore
        }
        return status;
    }

    /**
     * Returns the smaller code as a decimal string; "NORMAL" with "UNKNOWN" gives "0", and null
     * with "ABNORMAL" gives "-10".
     */
    public static String getMinNormalityStatus(String val1, String val2) {
        int status1 = getNumeric(val1);
        int status2 = getNumeric(val2);
        return "" + (status1 < status2? status1 : status2);
    }


   /**
    * When the converted value equals the normal code and unknown counts as normal, the clause also
    * matches rows stored as unknown or NULL. Otherwise the same widening applies to the abnormal
    * code. Any other value is compared by its SQL code, or as it is when it has none, after SQL
    * encoding.
    */
   protected String filterSQLEqualsClause(String fieldName, String value) {
        String sNormal = SQL_PROPERTIES.getProperty("NORMAL");
        String sAbnormal = SQL_PROPERTIES.getProperty("ABNORMAL");
        String sUnknown = SQL_PROPERTIES.getProperty("UNKNOWN");
        // Falls back to the raw value when the converted form has no SQL code.
        String code = SQL_PROPERTIES.getProperty(convertValue(value), value);
        String res = "";
        // With the option on, a null value converts to NORMAL and code "10", producing "f = '10'
        // OR f = '0' OR f IS NULL"; "-10" produces only "f = '-10'".
        if (isUnknownNormal()) {
            if (sNormal.equals(code)) {
                res = fieldName + " = '" + Helper.sqlEncode(sNormal) + "'" +
                    " OR " + fieldName + " = '" +  Helper.sqlEncode(sUnknown) + "'" +
                    " OR " + fieldName + " IS NULL";
            } else {
                res = fieldName + " = '" + Helper.sqlEncode(code) + "'";
            }
        } else {
            // With the option off, an empty value converts to ABNORMAL and code "-10", which gets
            // the same widening to unknown and NULL rows.
            if (sAbnormal.equals(code)) {
                res = fieldName + " = '" +  Helper.sqlEncode(sAbnormal) + "'" +
                    " OR " + fieldName + " = '" +  Helper.sqlEncode(sUnknown) + "'" +
                    " OR " + fieldName + " IS NULL";
            } else {
                res = fieldName + " = '" + Helper.sqlEncode(code) + "'";
            }
        }
        debug("filterSQLEqualsClause:" + res);
        debug ("getClass()=" + getClass().toString());
        return res;
    }


    public boolean isStrictEnum(String field) {
        return isStrictEnum(field, true);
    }
}
