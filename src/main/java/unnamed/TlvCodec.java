package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Tag-length-value codec with a 1-byte tag and a 2-byte big-endian length. The no-arg constructor
 * builds a writer; the stream constructor builds a reader whose offsets index tags 1..88.
 */
public final class TlvCodec{
	private byte data[];
	private int writePos;
	private InputStream input;
	private int offsets[];
	
	/**
	 * The writer starts with 1024 bytes. writePos is the end of the written records; only
	 * toByteArray trims to it.
	 */
	public TlvCodec(){
		data=new byte[1024];
		writePos=0;
	}
	
	public TlvCodec(InputStream input){
		this.input=input;
		// Every slot starts at -1, meaning the tag is absent. Tag 0 and tags 89 and above are
		// never indexed.
		offsets=new int[89];
		for(int i=0;i<89;i++)
			offsets[i]=-1;
	}
	
	/**Returnerar true om allt gick som det skulle */
	public final boolean readFromStream() throws IOException, IndexOutOfBoundsException{
		int total,first,second,pos,n,len;
		if(input==null)return false;
		// Total längd: två byte, big endian
		if((first=input.read())==-1)return false;
		if((second=input.read())==-1)return false;
		// Example: header bytes 0x01 0x2C give total 300. A total of zero returns false without
		// touching data.
		if((total=(first&0xFF)<<8|(second&0xFF))>0){
			data=new byte[total];
			for(int i=0;i<89;i++)
				offsets[i]=-1;
			n=0;pos=0;
			first=total;
			// Keeps reading until the remaining count arrives in one call. On end of stream the
			// method returns false.
			while((n=input.read(data, pos, first))!=first){
				if(n<=0)return false;
				pos+=n;
				first=first-n;
			}
			// Indexera varje tagg: 1 byte tagg, 2 byte längd, sedan värdet
			pos=0;
			while(pos<total){
				// The tag byte is signed, so tags 128..255 read as negative and are skipped by the
				// range check below.
				first=data[pos];
				if(pos+2>=total)throw new IndexOutOfBoundsException("1: not poperly constructed TLV header");
				len=(data[pos+1]&0xFF)<<8|(data[pos+2]&0xFF);
				// The record's last byte is at pos+2+len, which must lie inside the block.
				if(len<0||pos+2+len>=total)throw new IndexOutOfBoundsException("2: not poperly constructed TLV header");
				if(first>0&&first<89)
					offsets[first]=pos+1;
				pos+=1+2+len;
			}
			return true;
		}
		return false;
	}
	
	/** Prepends a two byte length (big endian) header to the internal byte array and returns the resulting byte array*/
	public final byte[] toBytesWithHeader(){
		// On a writer this uses writePos, so unused capacity is left out. The length must fit
		// in 16 bits or the header wraps.
		int length=offsets==null?writePos:data.length;
		byte temp[]=new byte[length+2];
		temp[0]=(byte)((length>>8)&0xFF);
		temp[1]=(byte)(length&0xFF);
		System.arraycopy(data, 0, temp, 2, length);
		return temp;
	}
	
	public final long getTag78Value(){
		int pos,first;
		long value=-1;
		if((pos=offsets[78])>-1){ 
			// For a 3-byte value this returns bytes 2..3 and skips byte 1. For a 7-byte value it
			// returns bytes 2..7 as a 48-bit number. Any other length gives -1.
			first=(data[pos++]&0xFF)<<8|data[pos++]&0xFF; 
			if(first==3)
				value= (data[pos+1]&0xFF)<<8 | (data[pos+2]&0xFF);
			else if(first==7)
				value= ((data[pos+1]&0xFFL)<<40 | (data[pos+2]&0xFFL)<<32 | (data[pos+3]&0xFFL)<<24 |(data[pos+4]&0xFFL)<<16 |(data[pos+5]&0xFFL)<<8 |(data[pos+6]&0xFFL));
		}
		return value;
	}
	
	public final int getTag19First(){
		int pos,first,value=0;
		if((pos=offsets[19])>-1){
			first=(data[pos++]&0xFF)<<8|data[pos++]&0xFF; 
			if(first==6)
				value=(data[pos]&0xFF)<<8 | (data[pos+1]&0xFF);
		}
		return value;
	}
	public final int getTag19Second(){
		int pos,first,value=0;
		if((pos=offsets[19])>-1){
			first=(data[pos++]&0xFF)<<8|data[pos++]&0xFF; 
			if(first==6)
				value=(data[pos+2]&0xFF)<<8 | (data[pos+3]&0xFF);
		}
		return value;
	}
	public final int getTag19Third(){
		int pos,first,value=-1;
		if((pos=offsets[19])>-1){
			first=(data[pos++]&0xFF)<<8|data[pos++]&0xFF; 
			if(first==6)
				value=(data[pos+4]&0xFF)<<8 | (data[pos+5]&0xFF);
		}
		return value;
	}
	
	public final boolean hasFlag(byte flag){
		int pos,first;
		boolean value=false;
		if((pos=offsets[78])>-1){ 
			first=(data[pos++]&0xFF)<<8|data[pos++]&0xFF; 
			if(first==3||first==7)
				value= ((data[pos]&flag)!=0);
		}
		return value;
	}
	
	public final int getTag40Version(){
		int pos,first,value=0;
		if((pos=offsets[40])>-1){
			first=(data[pos++]&0xFF)<<8|data[pos++]&0xFF; 
			if(first==2)
				value= (data[pos]>>4&0xF)*1000+(data[pos]&0xF)*100+(data[pos+1]>>4&0xF)*10+(data[pos+1]&0xF);
		}
		return value;
	}
	
	public final String getTag20AsString(){
		int pos,first,value;
		String result=null;
		if((pos=offsets[20])>-1){
			first=(data[pos++]&0xFF)<<8|data[pos++]&0xFF; 
			if(first==3){
				// Example: bytes 0x01 0x00 0x00 give the string "65536".
				value=(data[pos]&0xFF)<<16|(data[pos+1]&0xFF)<<8|(data[pos+2]&0xFF);
				result=Integer.toString(value);
			}
		}
		return result;
	}
	
	/**Get a tag value as String or returns the 'defaultValue' if the tag was not found. Gets the data specified by
	 * 'offsets[tag]'. Falls back to the platform charset if UTF-8 is not supported.
	 * @param tag							the tag to search for
	 * @param defaultValue					the value to be returned if the tag was not found
	 * @return the tag value, or 'defaultValue'
	 */
	public final String getString(byte tag, String defaultValue){
		int pos,first;
		String result=defaultValue;
		if(tag>0&&tag<89){
			if((pos=offsets[tag])>-1){
				first=(data[pos++]&0xFF)<<8|data[pos++]&0xFF;
				try{
					// The length comes from the record header. An empty record yields an empty
					// string, not the default.
					result=new String(data, pos, first,"UTF-8");
				}catch(UnsupportedEncodingException e){
					result=new String(data, pos, first);
				}
			}
		}
		return result;
	}
	
	public final long getLong(byte tag, long defaultValue){
		if(tag>0&&tag<89){
			int pos,first;
			if((pos=offsets[tag])>-1){
				first=(data[pos++]&0xFF)<<8|data[pos++]&0xFF; 
				if(first==8)
					return ((data[pos]&0xFFL)<<56 | (data[pos+1]&0xFFL)<<48 | (data[pos+2]&0xFFL)<<40 | (data[pos+3]&0xFFL)<<32 | (data[pos+4]&0xFFL)<<24 | (data[pos+5]&0xFFL)<<16 | (data[pos+6]&0xFFL)<<8 | (data[pos+7]&0xFFL));
			}
		}
		return defaultValue;
	}
	
	/**Get a tag value as int or returns the 'defaultValue' if the tag was not found or has another length.
	 * Gets the data specified by 'offsets[tag]'.
	 * @param tag							the tag to search for
	 * @param defaultValue					the value to be returned if something goes wrong
	 * @return the tag value, or 'defaultValue'
	 */
	public final int getInt(byte tag, int defaultValue){
		if(tag>0&&tag<89){
			int pos,first;
			if((pos=offsets[tag])>-1){
				first=(data[pos++]&0xFF)<<8|data[pos++]&0xFF;
				if(first==4)
					return ((data[pos]&0xFF)<<24|(data[pos+1]&0xFF)<<16|(data[pos+2]&0xFF)<<8|(data[pos+3]&0xFF));
			}
		}
		return defaultValue;
	}
	
	/**Get a tag value as byte or returns the 'defaultValue' if the tag was not found or has another length.
	 * Gets the data specified by 'offsets[tag]'.
	 * @param tag							the tag to search for
	 * @param defaultValue					the value to be returned if something goes wrong
	 * @return the tag value, or 'defaultValue'
	 */
	public final byte getByte(byte tag, int defaultValue){
		if(tag>0&&tag<89){
			int pos,first;
			if((pos=offsets[tag])>-1){
				first=(data[pos++]&0xFF)<<8|data[pos++]&0xFF;
				if(first==1)
					return data[pos];
			}
		}
		return (byte)defaultValue;
	}
	
	/**Get a tag value as byte[] or null if the tag was not found or is empty. Gets the data specified
	 * by 'offsets[tag]'.
	 * @param tag							the tag to search for
	 * @return the tag value, or null
	 */
	public final byte[] getBytes(byte tag){
		if(tag>0&&tag<89){
			byte[] temp=null;
			int pos,first;
			if((pos=offsets[tag])>-1){
				first=(data[pos++]&0xFF)<<8|data[pos++]&0xFF;
				// A zero-length record returns null, as an absent tag does.
				if(first>=1){
					temp=new byte[first];
					for(int i=0;i<first;i++)
						temp[i]=data[pos++];
				}
			}
			return temp;
		}
		return null;
	}
	
	/**Get a tag value as short or returns the 'defaultValue' if the tag was not found or has another length.
	 * Gets the data specified by 'offsets[tag]'.
	 * @param tag							the tag to search for
	 * @param defaultValue					the value to be returned if something goes wrong
	 * @return the tag value, or 'defaultValue'
	 */
	public final short getShort(byte tag, int defaultValue){
		if(tag>0&&tag<89){
			int pos,first;
			if((pos=offsets[tag])>-1){
				first=(data[pos++]&0xFF)<<8|data[pos++]&0xFF;
				if(first==2)
					return (short)((data[pos]&0xFF)<<8|(data[pos+1]&0xFF));
			}
		}
		return (short)defaultValue;
	}
	
	public final void putByte(byte tag, byte value){
		// A single doubling is assumed to be enough; the size check is not repeated after growing.
		if(data.length < writePos+1+2+1) data=ByteUtils.doubleCapacity(data);
		
		data[writePos]=tag;
		writePos++;
		data[writePos]=0;
		data[writePos+1]=1;
		writePos+=2;
			data[writePos]=value;
			writePos++;
	}
	
	public final void putBytes(byte tag, byte[] bytes) {
		if(bytes.length==0){
			throw new IllegalArgumentException();
		}
		int length=bytes.length;
		// The length is written in two bytes, so values over 65535 bytes would wrap the header.
		while(data.length < writePos+length+1+2) data=ByteUtils.doubleCapacity(data);
		
		data[writePos]=tag;
		writePos++;
		data[writePos]=(byte)((length&0xFF00)>>8);
		data[writePos+1]=(byte)(length&0xFF);
		writePos+=2;
		System.arraycopy(bytes, 0, data, writePos, length);
		writePos+=length;
	}
	
	public final void putString(byte tag, String string) {
		// Encodes as UTF-8, as getString decodes. An empty string throws
		// IllegalArgumentException through putBytes.
		byte[] bytes;
		try{
			bytes=string.getBytes("UTF-8");
		}catch(UnsupportedEncodingException e){
			bytes=string.getBytes();
		}
		putBytes(tag, bytes);
	}

	public final void putInt(byte tag, int i) {
		if(data.length < writePos+1+2+4) data=ByteUtils.doubleCapacity(data);

		data[writePos]=tag;
		writePos++;
		data[writePos]=0;
		data[writePos+1]=4;
		writePos+=2;
			data[writePos]=(byte)((i&0xFF000000)>>24);
			data[writePos+1]=(byte)((i&0xFF0000)>>16);
			data[writePos+2]=(byte)((i&0xFF00)>>8);
			data[writePos+3]=(byte)(i&0xFF);
			writePos+=4;
	}
	
	public final void putLong(byte tag, long l){
		if(data.length < writePos+1+2+8) data=ByteUtils.doubleCapacity(data);
		
		data[writePos]=tag;
		writePos++;
		data[writePos]=0;
		data[writePos+1]=8;
		writePos+=2;
			data[writePos]=	(byte)((l&0xFF00000000000000L)>>56);
			data[writePos+1]=(byte)((l&0x00FF000000000000L)>>48);
			data[writePos+2]=(byte)((l&0x0000FF0000000000L)>>40);
			data[writePos+3]=(byte)((l&0x000000FF00000000L)>>32);
			data[writePos+4]=(byte)((l&0x00000000FF000000L)>>24);
			data[writePos+5]=(byte)((l&0x0000000000FF0000L)>>16);
			data[writePos+6]=(byte)((l&0x000000000000FF00L)>>8);
			data[writePos+7]=(byte)(l&0x00000000000000FFL);
			writePos+=8;
	}
	
	public final void putShort(byte tag, short s){
		if(data.length < writePos+1+2+2) data=ByteUtils.doubleCapacity(data);
		
		data[writePos]=tag;
		writePos++;
		data[writePos]=0; 	//0x00
		data[writePos+1]=2; //0x02
		writePos+=2;
			data[writePos]=(byte)((s&0xFF00)>>8);
			data[writePos+1]=	(byte)(s&0xFF);
			writePos+=2;
	}
	
	public final byte[] toByteArray(){
		byte temp[]=new byte[writePos];
		System.arraycopy(data, 0, temp, 0, writePos);
		return temp;
	}
}
