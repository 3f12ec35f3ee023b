/*
 * Reads a list of records from a stream: a header with name, version, total and offset, then a
 * record count, then an id, label, value and text per record into parallel arrays. The arrays are
 * kept between reads and only grown, so entries past count may hold older data. read always closes
 * the stream and returns the record count, or -1 on a read error.
 */
package unity;

import java.io.DataInputStream;
import java.io.IOException;

public class RecordSet{

	public int ids[];
	public String labels[];
	public int values[];
	public String texts[];
	public String name;
	public int version;
	public int total;
	public int offset;
	public int count;

	public int read(DataInputStream dis){
		
		int result = 0;
		try{			

			this.name	 = dis.readUTF();
			this.version = dis.readInt();
			this.total 	 = dis.readInt();			
			this.offset	= dis.readInt();
			
			int rc = dis.readInt();
			if(rc<0){
				throw new IOException("invalid record count");
			}
			result = rc;
			
			int capacity = (ids==null)?0:ids.length;
			count = 0;
			
			for(int i=0;i<rc;i++){
				
				// Capacity grows as 2n+1, capped at rc: for 10 records and empty arrays it goes 1,
				// 3, 7, 10.
				if(i>=capacity){	//only reallocate when the arrays are too small
					capacity = Math.min(rc, capacity*2+1);
					grow(capacity);
				}
				
				ids[i]=dis.readInt();
				labels[i]=dis.readUTF();
				values[i]=dis.readInt();			
				texts[i]=null;
				texts[i]=dis.readUTF();
				count = i+1;
				
			}
			
			
		}catch(IOException e){
			result = -1;
		}finally{
			try {
				dis.close();
			} catch (IOException e) {
			}
		}
		
		return result;
	}
	
	private void grow(int size){
		int[] newIds = new int[size];
		String[] newLabels = new String[size];
		int[] newValues = new int[size];
		String[] newTexts = new String[size];
		// Copies the count entries filled so far in this read; count is set to 0 at the start of
		// each read, so records from an earlier read are not carried over.
		if(ids!=null && count>0){
			System.arraycopy(ids, 0, newIds, 0, count);
			System.arraycopy(labels, 0, newLabels, 0, count);
			System.arraycopy(values, 0, newValues, 0, count);
			System.arraycopy(texts, 0, newTexts, 0, count);
		}
		ids = newIds;
		labels = newLabels;
		values = newValues;
		texts = newTexts;
	}
	
}
