/*
 * Decides whether a study should be flagged as changed in the GUI by combining the configured
 * indication mode with the study's CHANGED and MAINST columns. The mode is read from the GUI
 * configuration and defaults to NONE, which never flags anything. NEWONLY flags viewed studies
 * whose CHANGED value is "New". ANYCHANGE flags viewed studies whose CHANGED value is anything
 * other than "None".
 */
package mellevex.types.enumeration;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class IMTypeCHGD extends IMTypeEnum{

    /**
     * These three constants are indexes into CHANGEDSTATES.
     */
    public static final int UNCHANGED = 0;
    public static final int CHANGED = 1;
    public static final int EXTENDED = 2;
    
    public static final String [] CHANGEDSTATES = {"None", "Changed", "New"};
    
    /**
     * These strings are the values stored under changedIndicationMode in the GUI configuration.
     */
    public static final String NONE = "GENERIC_NONE";
    public static final String NEWONLY = "IMTYPECHGD_NEW_ONLY";
    public static final String ANYCHANGE = "IMTYPECHGD_ANY_CHANGE";
    
    public static final String[] CHANGEDPRESENTATIONS = 
            {NONE, NEWONLY, ANYCHANGE};


    /**
     * @return
     *     an array containing the possible enum values
     */
    public String[] enumValues(){
       return CHANGEDSTATES;
    }

    
    public static String getChangedPresentation()
    {
        return IMEnv.getConfigProperty(IMEnv.GUI_CONF, "changedIndicationMode", NONE);
    }
    
    public static void setChangedPresentation(String mode)
    {
        IMProperties.setValueInFile(IMEnv.GUI_CONF, "changedIndicationMode", mode);
    }
    
    public static boolean isIndicatedAsChanged(String studyUid)
    {
        String presentationMode = getChangedPresentation();

        String changed = null;
        String status = null;
        ResultSet res;
        
        String query = "select CHANGED, MAINST from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?";
        try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(query)) {
            stmt.setString(1, studyUid);
            res = stmt.executeQuery();
            // Only the first matching row is read.
            if (res.first())
            {
                changed = res.getString("CHANGED");
                // The status is the STAT type's display text, HTML-encoded; it is compared against
                // the literal "Unviewed" below.
                status = Helper.htmlEncode(IMType.getTypeFor("STAT").displayFieldText(
                        res.getString("MAINST"), "STAT", null, null));
            }
            else
            {
                // A study that is missing from the table is treated as unviewed, so it is never
                // flagged.
                status = "Unviewed";
                Helper.DEBUG("IMTypeCHGD.isIndicatedAsChanged", "ERROR: study "+ studyUid +" not found in database!");
            }
        } catch (SQLException sqlE) {
            Helper.DEBUG("IMTypeCHGD.isIndicatedAsChanged", Helper.throwable2String(sqlE));
        }
        // On an SQL error status stays null, so the study counts as viewed while changed stays
        // null.
        boolean viewed = (!"Unviewed".equals(status));
        boolean indicateAsChanged = false;
        
        if (ANYCHANGE.equals(presentationMode))
        {
            // Example: a viewed study with CHANGED "Changed" is flagged; a null CHANGED also
            // passes the not-"None" test.
            indicateAsChanged = (viewed & ! CHANGEDSTATES[UNCHANGED].equals(changed));
        }
        else if (NEWONLY.equals(presentationMode))
        {
            // Only "New" flags here, so a viewed study with "Changed" is not flagged.
            indicateAsChanged = (viewed & CHANGEDSTATES[EXTENDED].equals(changed));
        }
        else // NONE selected
        {
            // Nothing to do
        }
        
        return indicateAsChanged;
    }
    
    /**
     * The field is strict unless the field configuration sets isStrictEnum to something other than
     * "true".
     */
    public boolean isStrictEnum(String field) {
        return isStrictEnum(field, true);
    }

    
}
