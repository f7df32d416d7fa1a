/*
 * Keeps one byte record in a named RMS record store. Callers write through out, then save stores
 * the buffer as record 1. If the store exists, save replaces that record; otherwise it creates the
 * store and adds the record. save closes both output streams afterwards. load reads record 1 into
 * in and returns false on any failure or a null record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SaveStore
{

	public ByteArrayOutputStream buffer;
	public DataOutputStream out;
	public DataInputStream in;
	String name;

	public SaveStore(String n)
	{
		buffer = new ByteArrayOutputStream();
		out = new DataOutputStream(buffer);
		in = null;
		name = n;
	}

	public final void save()
	{
		try {
			byte[] data = buffer.toByteArray();
			
			try {
				RecordStore store = RecordStore.openRecordStore(name, false);
				store.setRecord(1, data, 0, data.length);
				store.closeRecordStore();
			} catch (Exception ex2) {
				try {
					RecordStore store = RecordStore.openRecordStore(name, true);
					store.addRecord(data, 0, data.length);
					store.closeRecordStore();
				} catch (Exception ex) {
				}
			}
		} finally {
			try {
				out.close();
				buffer.close();
			} catch (Exception ex) {
			}
		}
	}

	public final boolean load()
	{
		in = null;
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			if (data != null) {
				ByteArrayInputStream is = new ByteArrayInputStream(data);
				in = new DataInputStream(is);
				return true;
			}
			return false;
		} catch (Exception ex) {
			return false;
		}
	}
}
