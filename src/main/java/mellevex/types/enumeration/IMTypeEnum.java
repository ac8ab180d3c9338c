package mellevex.types.enumeration;

import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterSelect;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.types.IMType;

/**
 * This IMTypeEnum provides the base functionality
 * for all types which are represented by enumerations
 * @see IMType
 */
public class IMTypeEnum extends IMType{
	
	
/**
 * Returns a new IMFilterSelect.  
 * @param fieldID the imdbID of the field to filter
 */
 public IMFilter getFilter(int fieldID){
  return new IMFilterSelect(fieldID);
 }
  
/**
 * @return
 *     an array containing the possible enum values
 */
public String[] enumValues(){
   // Subclasses must override this; the base type has no value list and fails if it is called.
   throw new RuntimeException("Who the HELL called this???");
}

/**
 * Field-aware hook; by default ignores the field manager.
 */
public String[] enumValues(IMBaseFieldManager fields) {
       return enumValues();
    }
/**
* Asks the type if you sometimes can have any other value then from 
* enumValues()
* @return 
*     True if you cant sometimes enter a diffrent value
*/
public boolean isStrictEnum(String field)
{   return isStrictEnum(field, false); }

/**
 * Tells, if the field is strict enum or free form text.
 * The configuration file may contain a property 
 * <code>isStrictEnum=true/false</code>.<br/>If it is not set,
 * the defaultValue is returned.
 * 
 * @param field       the field resource-ID
 * @param defaultValue should the field be strict (true) or free form (false), 
 *                      when configuration unspecified.
 */
protected boolean isStrictEnum(String field, boolean defaultValue) {
    // Only the exact string "true" makes a field strict; any other configured value means free
    // form.
    return "true".equals(IMType.getFieldConfProperty(field, "isStrictEnum", (""+defaultValue)));
}

    public String getInputFocusID(String field)
    {   return "qs_"+field;   }

}
