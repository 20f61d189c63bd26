/*
 * Produces an HTTP multipart/form-data body from queued text fields and file fields. send writes
 * every text part, then each file part with its file read from a FileConnection URL, then the
 * closing boundary, removing each field from its queue as it goes out. getContentLength computes
 * the body size from the same queues without writing, so it has to be called before send. Both
 * methods first walk the file fields to build a filenames list of name=file pairs and to add up
 * file sizes. A BrowserMenu listener, when set, receives the total size, each file name and each
 * chunk's byte count.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

public final class MultipartWriter
{
	/**
	 * send flushes this after the text block, after each file header and after each file chunk.
	 */
	public OutputStream output;
	public String boundary;
	public Vector textFields;
	public Vector fileFields;
	private HttpConnection connection;
	
	/**
	 * Starts with empty queues; each part boundary is written as "--" followed by boundary.
	 */
	public MultipartWriter(OutputStream output, String boundary, BrowserMenu listener, HttpConnection conn)
	{
		super();
		this.output = output;
		this.boundary = boundary;
		this.listener = listener;
		this.textFields = new Vector();
		this.fileFields = new Vector();
		this.connection = conn;
	}
	
	/**
	 * Stored as a two-element array; send writes the fields in the order they were added.
	 */
	public final void addTextField(String name, String value)
	{
		String[] field = new String[2];
		field[0] = name;
		field[1] = value;
		textFields.addElement(field);
	}
	
	/**
	 * send reads slots 0 to 3: the form field name, the file name (passed through
	 * StringUtil.formatFileName), the Content-Type and a FileConnection URL. An empty URL sends a
	 * part with an empty body.
	 */
	public final void addFileField(String contentDispositionValue, String name, String contentType, String url, Long length)
	{
		Object[] field = new Object[5];
		field[0] = contentDispositionValue;
		field[1] = name;
		field[2] = contentType;
		field[3] = url;
		field[4] = length;
		fileFields.addElement(field);
	}
	
	/**
	 * Called after writes so that a SocketHttpConnection gets resetIdleTimeout; any other
	 * connection type is left alone.
	 */
	private void flushConnection()
	{
		if(connection instanceof SocketHttpConnection)
		{
			SocketHttpConnection sc = (SocketHttpConnection) connection;
			sc.resetIdleTimeout();
		}
	}

	public BrowserMenu listener;
	
	/**
	 * The size pass runs first, so a non-empty URL that is missing or a directory throws
	 * IOException before any byte is written. Any exception, later ones included, closes the open
	 * stream and file and is rethrown as a new IOException without its cause.
	 */
	public final void send() throws IOException
	{
		StringBuffer fileNames = new StringBuffer("");
		final String separator = "; ";
		long totalSize = 0;
		
		FileConnection fc = null;
		InputStream in = null;
		
		try
		{
			for(int i = 0; i < fileFields.size(); i++)
			{
				// active-name=file-name,active-name=file-name
				fileNames.append(((Object[]) fileFields.elementAt(i))[0])
				.append("=")
				.append(StringUtil.formatFileName((String) ((Object[]) fileFields.elementAt(i))[1]));
				
				if(i < fileFields.size() - 1) fileNames.append(",");
				
				/** Get Total File Size */
				long filesize = 0;
				String filepath = (String)
					((Object[]) fileFields.elementAt(i))[3];
				
				if (!filepath.equals(""))
				{
					fc = (FileConnection) Connector.open(filepath, Connector.READ );
					if ( !fc.exists() || fc.isDirectory() )
					{
						throw new IOException();
					}
					filesize = fc.fileSize();
					fc.close();
					fc = null;
					totalSize += filesize;
				}
			}
			if(listener != null) listener.onFirst(totalSize);
			
			ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
			OutputStreamWriter writer = new OutputStreamWriter(byteOutputStream, "UTF-8");
			// the "filenames" list is written only on the first part
			boolean isFirst = true;
			String[] textField;
			// If there are no text fields, isFirst is still true afterwards, so the filenames
			// attribute goes on the first file part.
			while(!textFields.isEmpty())
			{
				textField = (String[]) textFields.elementAt(0);
				writer.write("--"); writer.write(boundary); writer.write("\r\n");
				writer.write("Content-Disposition: form-data; name="); writer.write("\""); writer.write(textField[0]); writer.write("\"");
				if(isFirst)
				{
					writer.write(separator); writer.write("filenames="); writer.write("\""); writer.write(fileNames.toString()); writer.write("\"");
					isFirst = false;
				}
				writer.write("\r\n\r\n");
				writer.write(textField[1]); writer.write("\r\n");
				textFields.removeElementAt(0);
			}
			// All text parts go out in a single write. The buffer is then reset so it can be
			// reused for each file header.
			// The writer may still hold text (Java SE buffers it): flush before taking the bytes.
			writer.flush();
			byte[] l_buffer = byteOutputStream.toByteArray();
			output.write(l_buffer);
			output.flush();
			flushConnection();
			byteOutputStream.reset();
			Object[] fileField;
			while(!fileFields.isEmpty())
			{
				fileField = (Object[]) fileFields.elementAt(0);
				writer.write("--"); writer.write(boundary); writer.write("\r\n");
				writer.write("Content-Disposition: form-data; name="); writer.write("\""); writer.write((String) fileField[0]); writer.write("\"");
				writer.write(separator); writer.write("filename="); writer.write("\""); writer.write(StringUtil.formatFileName((String) fileField[1])); writer.write("\"");
				
				if(isFirst)
				{
					writer.write(separator); writer.write("filenames="); writer.write("\""); writer.write(fileNames.toString()); writer.write("\"");
					isFirst = false;
				}
				
				writer.write("\r\n");
				
				writer.write("Content-Type: ");  writer.write((String) fileField[2]);  writer.write("\r\n\r\n");
				
				// send header
				writer.flush();
				byte[] buffer = byteOutputStream.toByteArray();
				output.write(buffer);
				output.flush();
				byteOutputStream.reset();
				
				String filePath = (String) fileField[3];
				
				// A file that has disappeared since the size pass is skipped: its header and
				// trailing CRLF still go out, giving a part with an empty body.
				if (!filePath.equals(""))
				{
					fc = (FileConnection) Connector.open( filePath, Connector.READ);
					if (fc.exists() && !fc.isDirectory())
					{
						if(listener != null) listener.setFileName((String) fileField[1]);
						in = fc.openInputStream();
						int readBytes = 0;
						// write file body
						byte[] buf = new byte[4089];
						// Each chunk is written and flushed as soon as it is read, so a whole file
						// is never held in memory.
						do
						{
							readBytes = in.read(buf,0,4089);
							if ( readBytes > 0 )
							{
								output.write(buf,0,readBytes);
								if(listener != null) listener.onSecond(readBytes);
								output.flush();
								flushConnection();
								HttpExchange.refreshTokenExpiry();
								HttpExchange.expireCookies();
							}
						}
						while ( readBytes > 0 );
						in.close();
						in = null;
					}
					fc.close();
					fc = null;
				}
				
				// make sure there is termination for file field
				output.write("\r\n".getBytes());
				
				fileFields.removeElementAt(0);
			}
			// The closing "--boundary--" line ends the body; the writer and buffer are closed only
			// on this success path.
			writer.write("--"); writer.write(boundary); writer.write("--"); writer.write("\r\n");
			writer.flush();
			byte[] b_buffer = byteOutputStream.toByteArray();
			output.write(b_buffer);
			output.flush();
			writer.close();
			byteOutputStream.close();
			if(listener != null) listener.showScaleProgressBar();
			return;
		}
		catch(Exception ex)
		{
			if (in != null)
			{
				in.close();
			}
			if (fc != null)
			{
				fc.close();
			}
			throw new IOException();
		}
	}
	
	/**
	 * Mirrors the layout send writes, counted with String.length(). For boundary "XYZ" and a
	 * single text field "a" = "bc" with no files, it counts 55 for the part, 14 for the empty
	 * filenames attribute and 9 for the closing boundary, 78 in all; file bodies add their
	 * fileSize from the first loop.
	 */
	public final int getContentLength()
	{
		StringBuffer fileNames = new StringBuffer("");
		
		FileConnection fc = null;
		
		int length = 0;
		
		try
		{
			for(int i = 0; i < fileFields.size(); i++)
			{
				// active-name=file-name,active-name=file-name
				fileNames.append(((Object[]) fileFields.elementAt(i))[0])
				.append("=")
				.append(StringUtil.formatFileName((String) ((Object[]) fileFields.elementAt(i))[1]));
				
				if(i < fileFields.size() - 1) fileNames.append(",");
				
				/** Get Total File Size */
				long filesize = 0;
				String filepath = (String)
					((Object[]) fileFields.elementAt(i))[3];
				
				if (!filepath.equals(""))
				{
					fc = (FileConnection) Connector.open(filepath, Connector.READ );
					if ( !fc.exists() || fc.isDirectory() )
					{
						throw new IOException();
					}
					filesize = fc.fileSize();
					fc.close();
					fc = null;
					length += filesize;
				}
			}
			
			boolean isFirst = true;
			
			int l_boundary = "--".length();
			int boundary2 = boundary.length();
			int term = "\r\n".length();
			int contentDisposition = "Content-Disposition: form-data; name=".length();
			int quote = "\"".length();
			// The "; " separator plus "filenames=" is 12 characters, the same text send writes.
			int cds = "; filenames=".length();
			int fileNameAttr = "; filename=".length();
			int doubleTerm = "\r\n\r\n".length();
			int contentType = "Content-Type: ".length();
			
			
			String[] textField;
			int size = textFields.size();
			for(int k = 0; k < size; k++)
			{
				textField = (String[]) textFields.elementAt(k);
				length += l_boundary + boundary2 + term + contentDisposition + quote + textField[0].length() + quote + doubleTerm + textField[1].length() + term;
				
				if(isFirst)
				{
					length += cds + quote + fileNames.length() + quote;
					isFirst = false;
				}
			}
			
			Object[] fileField;
			int size2 = fileFields.size();
			for(int k = 0; k < size2; k++)
			{
				fileField = (Object[]) fileFields.elementAt(k);
				// Covers the file part's framing without its body, whose size is already in
				// length, plus the CRLF that send writes after each body.
				length += l_boundary + boundary2 + term + contentDisposition + quote + ((String) fileField[0]).length() + quote + fileNameAttr + quote + StringUtil.formatFileName((String) fileField[1]).length() + quote + term + contentType + ((String) fileField[2]).length() + doubleTerm + term;
				
				if(isFirst)
				{
					length += cds + quote + fileNames.length() + quote;
					isFirst = false;
				}
			}
			
			length += l_boundary + boundary2 + l_boundary + term;
		}
		catch(Exception ex)
		{
			try{
			if (fc != null)
			{
				fc.close();
			}
			}catch(Exception e){}
		}
		return length;
	}
}
