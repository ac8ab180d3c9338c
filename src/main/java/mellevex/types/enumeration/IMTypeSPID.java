/*
 * Enumerated field type whose values are SOP class UIDs and whose display text is a readable class
 * name. A static initializer fills a UID-to-name table, inverts it into a map sorted by name, and
 * builds two UID arrays in name order from it. The first array holds every entry; the second omits
 * three report entries. enumValues() returns the full array, and enumValues(fm) returns the
 * shorter one for the purge selector field manager. displayText maps a UID back to its name
 * through the same table.
 */
package mellevex.types.enumeration;

import mellevex.actions.DcDelete;
import mellevex.imtables.IMBaseFieldManager;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * IMTypeSPID - IMTypeEnum for SOP Class UIDs
 */
public class IMTypeSPID extends IMTypeEnum {
    /**
     * Maps each UID to its name and is the single source for both ordered arrays and for
     * displayText; setting a UID twice would silently keep only the later name.
     */
    private static Properties SOPCLASS_DB = new Properties();

    /**
     * Filled once by the static initializer and handed out as the same array instance to every
     * caller, so writing into its elements would change what all callers see.
     */
    private static String[] ORDERED_VALUES;
    /**
     * Same name ordering as the full array, minus the two entries under the second UID root and
     * BasicTextSR.
     */
    private static String[] NON_REPORT_ORDERED_VALUES;

    static {
        // Insertion order here does not matter, because both arrays are ordered by name later, not
        // by the order of these calls.
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.1.27","StoredPrintStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.1.29","HardcopyGrayscaleImageStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.1.30","HardcopyColorImageStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.1","ComputedRadiographyImageStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.1.1","DigitalXRayImageStorageForPresentation");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.1.1.1","DigitalXRayImageStorageForProcessing");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.1.2","DigitalMammographyXRayImageStorageForPresentation");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.1.2.1","DigitalMammographyXRayImageStorageForProcessing");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.1.3","DigitalIntraOralXRayImageStorageForPresentation");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.1.3.1","DigitalIntraOralXRayImageStorageForProcessing");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.10","StandaloneModalityLUTStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.11","StandaloneVOILUTStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.11.1","GrayscaleSoftcopyPresentationStateStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.12.1","XRayAngiographicImageStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.12.2","XRayFluoroscopyImageStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.12.3","RETIRED_XRayAngiographicBiPlaneImageStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.128","PETImageStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.129","PETCurveStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.2","CTImageStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.2.1","EnhancedCTImageStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.20","NuclearMedicineImageStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.3","RETIRED_UltrasoundMultiframeImageStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.3.1","UltrasoundMultiframeImageStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.4","MRImageStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.4.1","EnhancedMRImageStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.4.2","MRSpectroscopyStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.481.1","RTImageStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.481.2","RTDoseStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.481.3","RTStructureSetStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.481.4","RTBeamsTreatmentRecordStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.481.5","RTPlanStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.481.6","RTBrachyTreatmentRecordStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.481.7","RTTreatmentSummaryRecordStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.5","RETIRED_NuclearMedicineImageStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.6","RETIRED_UltrasoundImageStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.6.1","UltrasoundImageStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.66","RawDataStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.66.1","SpatialRegistrationStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.66.2","SpatialFiducialsStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.7","SecondaryCaptureImageStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.7.1","MultiframeSingleBitSecondaryCaptureImageStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.7.2","MultiframeGrayscaleByteSecondaryCaptureImageStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.7.3","MultiframeGrayscaleWordSecondaryCaptureImageStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.7.4","MultiframeTrueColorSecondaryCaptureImageStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.77.1","RETIRED_VLImageStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.77.1.1","VLEndoscopicImageStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.77.1.1.1","VideoEndoscopicImageStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.77.1.2","VLMicroscopicImageStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.77.1.2.1","VideoMicroscopicImageStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.77.1.3","VLSlideCoordinatesMicroscopicImageStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.77.1.4","VLPhotographicImageStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.77.1.4.1","VideoPhotographicImageStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.77.1.5.1","OphthalmicPhotography8BitImageStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.77.1.5.2","OphthalmicPhotography16BitImageStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.77.1.5.3","StereometricRelationshipStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.77.2","RETIRED_VLMultiFrameImageStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.8","StandaloneOverlayStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.88.11","BasicTextSR");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.88.22","EnhancedSR");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.88.33","ComprehensiveSR");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.88.40","ProcedureLogStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.88.50","MammographyCADSR");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.88.59","KeyObjectSelectionDocument");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.88.65","ChestCADSR");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.9","StandaloneCurveStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.9.1.1","TwelveLeadECGWaveformStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.9.1.2","GeneralECGWaveformStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.9.1.3","AmbulatoryECGWaveformStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.9.2.1","HemodynamicWaveformStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.9.3.1","CardiacElectrophysiologyWaveformStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.9.4.1","BasicVoiceAudioWaveformStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.12.1.1","EnhancedXAImageStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.12.2.1","EnhancedXRFImageStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.11.2","ColorSoftcopyPresentationStateStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.11.3","PseudoColorSoftcopyPresentationStateStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.11.4","BlendingSoftcopyPresentationStateStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.104.1","EncapsulatedPDFStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.67","RealWorldValueMappingStorage");
        SOPCLASS_DB.setProperty("1.2.840.10008.5.1.4.1.1.88.67","XRayRadiationDoseSR");

        // These two use a UID root outside the other entries and are removed again below when the
        // non-report list is built.
        SOPCLASS_DB.setProperty("1.2.826.0.1.3680043.2.93.1.0.1","PracticeBuilderReport");
        SOPCLASS_DB.setProperty("1.2.826.0.1.3680043.2.93.1.0.2","PracticeBuilderDictation");


        // Inverted map keyed by name; TreeMap orders String keys by character code, so
        // "CTImageStorage" sorts before "ChestCADSR" because 'T' (84) is below 'h' (104). Names
        // must stay distinct, since a second UID under the same name would overwrite the first and
        // vanish from both arrays.
        SortedMap<String, String> inversMap = Collections.synchronizedSortedMap(new TreeMap<String, String>());
        String uid, name;

        // propertyNames yields keys in hash order, not sorted; sorting comes only from the TreeMap
        // keys.
        Enumeration e = SOPCLASS_DB.propertyNames();
        while (e.hasMoreElements()) {
            uid = (String)e.nextElement();
            name = SOPCLASS_DB.getProperty(uid);
            // TreeMap rejects a null key with NullPointerException, so a missing name fails here;
            // the handler rethrows with the UID and name, and a failure in a static initializer
            // stops the class from loading.
            try {
                inversMap.put(name, uid);
            } catch (NullPointerException npe) {
                if (inversMap == null) {
                    throw new RuntimeException("inversMap is NULL; UID: " + uid + "; Name: " + name);
                }
                if (name == null) {
                    throw new RuntimeException("name is NULL; UID: " + uid);
                }
                if (uid == null) {
                    throw new RuntimeException("uid is NULL");
                }
                throw new RuntimeException("UID: " + uid + "; Name: " + name);
            }
        }

        // UIDs ordered by their names
        Vector<String> values = new Vector<String>();
        // Walking the sorted key set gives names in ascending order, so values receives each UID
        // in its name's position.
        Iterator<String> iterator = inversMap.keySet().iterator();
        while (iterator.hasNext()) {
            name = iterator.next();
            values.add(inversMap.get(name));
        }

        // The zero-length array only supplies the element type; toArray allocates one of the right
        // size.
        ORDERED_VALUES = values.toArray(new String[]{});

        // Removal happens after the full array is built; doing it earlier would also drop these
        // three from ORDERED_VALUES.
        inversMap.remove("PracticeBuilderReport");
        inversMap.remove("PracticeBuilderDictation");
        inversMap.remove("BasicTextSR");

        // A fresh Vector keeps the already converted full array unaffected while the shorter list
        // is collected.
        values = new Vector<String>();
        iterator = inversMap.keySet().iterator();
        while (iterator.hasNext()) {
            name = iterator.next();
            values.add(inversMap.get(name));
        }

        NON_REPORT_ORDERED_VALUES = values.toArray(new String[]{});
    }


    public String[] enumValues() {
        return ORDERED_VALUES;
    }

    /**
     * Only the purge selector manager gets the reduced list; any other manager, including null
     * because instanceof is false for null, gets the superclass result, which is not necessarily
     * ORDERED_VALUES.
     */
    public String[] enumValues(IMBaseFieldManager fm) {
        if (fm instanceof DcDelete.PurgeSelectorFieldManager) {
            return NON_REPORT_ORDERED_VALUES;
        } else {
            return super.enumValues(fm);
        }
    }


    /**
     * Passes true as the second argument to the inherited two-argument overload.
     */
    public boolean isStrictEnum(String field) {
        return isStrictEnum(field, true);
    }


    /**
     * A null UID gives an empty string, and so does any UID missing from the table; for example
     * "1.2.840.10008.5.1.4.1.1.2" gives "CTImageStorage".
     */
    public String displayText(String value) {
        return value == null? "" : SOPCLASS_DB.getProperty(value, "");
    }

}
