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
			byte[] objs = buffer.toByteArray();
			
			try {
				RecordStore r_save = RecordStore.openRecordStore(name, false);
				r_save.setRecord(1, objs, 0, objs.length);
				r_save.closeRecordStore();
			} catch (Exception ex2) {
				try {
					RecordStore r_save = RecordStore.openRecordStore(name, true);
					r_save.addRecord(objs, 0, objs.length);
					r_save.closeRecordStore();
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
			RecordStore r_load = RecordStore.openRecordStore(name, false);
			byte[] objs = r_load.getRecord(1);
			r_load.closeRecordStore();
			if (objs != null) {
				ByteArrayInputStream is = new ByteArrayInputStream(objs);
				in = new DataInputStream(is);
				return true;
			}
			return false;
		} catch (Exception ex) {
			return false;
		}
	}
}
