package mellevex.types.enumeration;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class IMTypeMODA extends IMTypeEnum{

    static String[] valueRange = {
                      "CR", "CT", "DX", "ES", "MG", "MR", "NM",
                      "OT", "RF", "RG", "SC", "US", "XA", "PT"};
    
    /**
     * @return
     *     an array containing the possible enum values
     */
    public String[] enumValues(){
       return valueRange;
    }
    
    /**
     * imbaseTable.inputBasicField calls this method (when not in search mode)
     * to build the input field for this element.
     */
    public String inputField(String wherefield, String value, Properties columnSettings,
        IMBaseFieldManager fields, boolean searchfield, IMSession ses) throws IOException
    {
    	// Multi-valued values, separated by backslashes, are shown read-only rather than as a
    	// selection.
    	if(value != null && value.indexOf("\\") != -1){
    		return displayField(value,null,null,null,ses);
    	}
    	// Without EmptyInit, a hidden qo_ field carries the original value along with the
    	// selection.
    	if(columnSettings.containsKey("EmptyInit")) {
    		return inputSelect(wherefield, value, valueRange, columnSettings, true, false).toString();
    	} else {
    		StringBuffer sb = new StringBuffer();
    		sb.append("\n<INPUT type=hidden name='qo_")
    			.append(wherefield).append("' value='")
    			.append(Helper.htmlEncode(value)).append("'>\n")
    			.append(inputSelect(wherefield, value, valueRange, columnSettings, true, false));
        	return sb.toString();
    	}
    }
    
    /**
     * imbaseTable.inputBasicField calls this method (when not in search mode)
     * to get the new value for this element from the actual form.
     */
    public String convertNewValue(HttpServletRequest req, String wherefield) throws IMException{
        // Reads qe_ and returns null when the parameter is absent.
        return req.getParameter("qe_"+wherefield);
    }
    
    public String selectField(String field, String value, String previousField, IMBaseFieldManager columns)
      throws IOException {
        return "&nbsp;";
    }

	/**
	 * presents the field in an enum field.
	 */
    public String displayFieldText(String value, String field, Result res, Properties columnSettings) {
        if(value == null)
            return "";
        // Backslash separators become semicolons, e.g. CT\MR shows as CT;MR.
        return value.replace('\\',';');
    }
  	
  	/**
  	 * presents the field in an enum field.
  	 */
  	public String displayField(String value, String field, Result res, Properties columnSettings, IMSession ses) {
    	return Helper.htmlEncode(displayFieldText(value, field, res, columnSettings));
  	}

    /**
     * Asks the type if you sometimes can have any other value then from 
     * enumValues()
     * @return 
     *     True if you cant sometimes enter a diffrent value
     */
    public boolean isStrictEnum(String field)
    {   return isStrictEnum(field, true);   }


}
