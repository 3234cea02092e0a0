/*
 * Keeps int values paired with string names as records in the device record store called "save",
 * each record holding a writeInt value followed by a writeUTF name. The constructor opens or
 * creates the store and one enumeration that every other method resets and walks, so each scan
 * starts from the first record. saveEntry searches for the name before writing, addEntry always
 * appends, and getIntByKey returns the value of the first record whose name matches.
 */
package PrilaLia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 *  Helper class storing int values keyed by name in a record store.
 */

public class RecordStoreHelper {
    
    protected RecordStore recordStore = null;
    protected RecordEnumeration records = null;
    
    public RecordStoreHelper() {
        
        try {
            // open/create a record store with given name
            recordStore = RecordStore.openRecordStore("save", true);
            // No filter and no comparator, and keepUpdated is true, so records added later through
            // addRecord show up in the enumeration on the next reset.
            records = recordStore.enumerateRecords(null, null, true);
            
        } catch (RecordStoreException e) {
            System.out.println(e);
            e.printStackTrace();
        }
    }
    
    public boolean hasRecords() {
        int numRecords = 0;
        try {
            // The enumeration is shared by all methods, and an earlier scan may have left it at
            // its end, so it must be reset before counting.
            records.reset();
            while (records.hasNextElement()) {
                records.nextRecordId();
                numRecords++;
            }
        } catch (RecordStoreException e) {
            System.out.println(e);
            e.printStackTrace();
        }
        // True as soon as at least one record id was walked, whatever the record holds.
        return (numRecords > 0) ? true : false;
    }
    
    public boolean saveEntry(int score, String name) {
        int recordNum = 0;
        try {
            records.reset();
            while (records.hasNextElement()) {
                // Record ids come from the enumeration, so getRecord and setRecord below use the
                // store's own ids.
                int record = records.nextRecordId();
                ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(record));
                DataInputStream dis = new DataInputStream(bais);
                try{
                    // The int is read only to move past it to the name.
                    dis.readInt();
                    String entryName = dis.readUTF();
                    if(entryName.equals(name)){
                        recordNum = record;
                        // Breaking here keeps recordNum at the matching id instead of letting a
                        // later record reset it to -1.
                        break;
                    }
                    // no match: the entry is added as a new record below
                    recordNum = -1;
                } catch (EOFException e) {
                    System.out.println(e);
                    e.printStackTrace();
                }
            }
        } catch (RecordStoreException e) {
            System.out.println(e);
            e.printStackTrace();
        } catch (IOException e) {
            System.out.println(e);
            e.printStackTrace();
        }
        
        // The layout must match the reads: a four-byte big-endian int, then a two-byte length and
        // the modified UTF-8 name.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(baos);
        try{
            os.writeInt(score);
            os.writeUTF(name);
        } catch (IOException e) {
            System.out.println(e);
            e.printStackTrace();
        }
        byte[] bytes = baos.toByteArray();
        try{
            // update existing record, or add one when no record holds the name
            if (recordNum < 0) recordStore.addRecord(bytes, 0, bytes.length);
            else recordStore.setRecord(recordNum, bytes, 0, bytes.length);
            return true;
        } catch (RecordStoreException e){
            System.out.println(e);
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Names are not checked here, so a second record with the same name can be added, and
     * getIntByKey then sees only the first one in enumeration order.
     */
    public boolean addEntry(int score, String name) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(baos);
        try{
            os.writeInt(score);
            os.writeUTF(name);
        } catch (IOException e) {
            System.out.println(e);
            e.printStackTrace();
        }
        byte[] bytes = baos.toByteArray();
        try {
            // add record
            recordStore.addRecord(bytes, 0, bytes.length);
            return true;
        } catch (RecordStoreException e) {
            System.out.println(e);
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Returns 0 both when no name matches and when reading fails, so a stored 0 looks the same as
     * a missing key.
     */
    public int getIntByKey(String key){
        try {
            records.reset();
            while (records.hasNextElement()) {
                int record = records.nextRecordId();
                ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(record));
                DataInputStream dis = new DataInputStream(bais);
                try {
                    int currentScore = dis.readInt();
                    String currentName = dis.readUTF();
                    // The comparison is exact and case-sensitive, as with saveEntry.
                    if(currentName.equals(key))
                        return currentScore;
                } catch (EOFException e) {
                    System.out.println(e);
                    e.printStackTrace();
                }
            }
            return 0;
        } catch (RecordStoreException e) {
            System.out.println(e);
            e.printStackTrace();
        } catch (IOException e) {
            System.out.println(e);
            e.printStackTrace();
        }
        return 0;
    }
}
