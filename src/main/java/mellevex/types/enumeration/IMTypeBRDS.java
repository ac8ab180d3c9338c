package mellevex.types.enumeration;

import mellevex.exception.IMException;
import mellevex.filters.IMFilterString;
import mellevex.filters.IMFilterStringPart;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Overrides the given enumerated values with an internal scheme for BRDS.
 * @see IMType
 */
public class IMTypeBRDS extends IMTypeEnum{

    /**
     * Display order of choices; "empty" has no entry in BRDS_DB and so maps to NOVALUE.
     */
    static String[] valueRange = {
                      "empty", "0", "1", "2", "3",
                      "4", "4A", "4B", "4C", "5", "6"};

    private static Properties BRDS_DB;
    
    private static String NOVALUE = "-_";
    
    static
    {   
        // Every stored code is two characters, padded with "_", so single-digit codes cannot match
        // as prefixes of "4A" and similar.
        BRDS_DB = new Properties();
        BRDS_DB.setProperty("0", "0_");
        BRDS_DB.setProperty("1", "1_");
        BRDS_DB.setProperty("2", "2_");
        BRDS_DB.setProperty("3", "3_");
        BRDS_DB.setProperty("4", "4_");
        BRDS_DB.setProperty("4A", "4A");
        BRDS_DB.setProperty("4B", "4B"); 
        BRDS_DB.setProperty("4C", "4C");
        BRDS_DB.setProperty("5", "5_");
        BRDS_DB.setProperty("6", "6_");
        // Registers this type as one whose values hold several entries.
        STRING_ARRAY_TYPES.add(IMTypeBRDS.class.toString());
    }
    
    /**
     * Builds the stored form: each code followed by a backslash. Example: ["4","4B","x"] gives
     * 4_\4B\-_\. If no element is known, or the input is null or empty, the result is only -_\ .
     */
    public static String cummulate(Collection<String> c)
    {
        if (c == null || c.isEmpty())
            return NOVALUE+"\\";
        boolean found = false;
        StringBuffer sb = new StringBuffer();
        Iterator<String> it = c.iterator();
        String val;
        while (it.hasNext())
        {
            val = BRDS_DB.getProperty(it.next());
            if (val != null)
            {
                found = true;
                sb.append(val).append("\\");
            }
            else
                sb.append(NOVALUE).append("\\");
        }
        return (found) ? sb.toString() : NOVALUE+"\\";
        
    }
    
    /**
     * @return
     *     an array containing the possible enum values
     */
    public String[] enumValues(){
       return valueRange;
    }
    
    /**
    * Asks the type if you sometimes can have any other value then from 
    * enumValues()
    * @return 
    *     True if you cant sometimes enter a diffrent value
    */
    public boolean isStrictEnum(String field)
    {   return isStrictEnum(field, true);   }
    
    /**
         * used to build the web GUI to select a field. Fieldtypes that don't reference
         * a database table can return "" or an HTML warning message here.
         * @param fields List of (or Hash-table with) URI-encoded parameternames and parametervalues.
         *               Some data-types manipulate this so that referenced data can be displayed.
         * @param previousFieldName Name of the field NEXT TO the current field, if available.
         */
    public String selectField(String field, String filterString, String previousFieldName, 
                              IMBaseFieldManager fields) throws IOException
    {
        return "&nbsp;";
    }
    
    /**
     * presents the field in an enum field.
     */
	public String displayFieldText(String value, String field, Result res, Properties columnSettings) {
        if(value == null)
            return "";
        StringBuffer sb = new StringBuffer();
        // Splitting on both "_" and "\" strips the padding and separators, so 4_\4B\ displays as
        // 4;4B. NOVALUE -_\ displays as "-".
        StringTokenizer st = new StringTokenizer(value,"_\\");
        String nextVal = null;
        while(st.hasMoreTokens())
        {
            nextVal = st.nextToken();
            sb.append(";").append(nextVal);
        }
        return (sb.length() == 0) ? "" : sb.substring(1);
    }
    
  	public String displayField(String value, String field, Result res, Properties columnSettings, IMSession ses) {
    	return Helper.htmlEncode(displayFieldText(value, field, res, columnSettings));
  	}	    
  	
  	
    /**
     * Generates the Sql-Where clause for filters
     *
     * @param field  the fieldname
     * @param filter the filterstring
     */
    public String filterSQLClauseAND(String field, String filter)
    {
        // The second test compares references, so only the literal "" instance or null takes this
        // path.
        if(filter == null || filter == "")
            return super.filterSQLClauseAND(field, filter);

        IMFilterString filterStr = new IMFilterString();
        try {
            filterStr.parseFilterString(filter);
        } catch (IMException e) {
            Helper.DEBUG("IMTypeBRDS.filterSQLClauseAND", e.getMessage());
            try {
                // On a parse error the whole filter is retried as one quoted term; a second
                // failure is ignored.
                filterStr.parseFilterString("\""+filter+"\"");
            } catch (IMException e2) {}
        }
        IMFilterStringPart[] parts = filterStr.getFilterStringParts();
        if (parts == null)
        {
            return super.filterSQLClauseAND(field, filter);
        } else {
            String content;
            for (int i=0; i<parts.length; i++)
            {
                content = parts[i].getContent(true, false);
                // A negated "empty" matches the stored value of an empty list; any other unknown
                // term becomes NOVALUE.
                if ("empty".equals(content) && filterStr.isNegated())
                    parts[i].setContent(NOVALUE+"\\");
                else
                    parts[i].setContent(BRDS_DB.getProperty(content, NOVALUE));
            }
            return super.filterSQLClauseAND(field, filterStr.generateFilterString());
        }
    }

}
