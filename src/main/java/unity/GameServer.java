package unity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

public class GameServer{

	
	public static MIDlet midlet;
	protected static String language = "";
	
	
	public static long serverTime;
	

	/**
	 *  Inicializa um MIDlet para que o mesmo se comunique com o servidor.
	 * @param pMidlet - MIDlet para o qual se quer acessar o servidor.
	 */
	public static void init(MIDlet pMidlet) {


		midlet = pMidlet;

		// An absent property becomes "", so writeUTF below never receives null.
		language = midlet.getAppProperty("UNITYLANGUAGE");
		if (language != null) {
			language = language.trim();
		} else {
			language = "";
		}

	}
	
	public static HttpConnection openConnection() throws IOException{
	
		// A missing UNITYENTRYPOINT makes trim throw NullPointerException.
		return (HttpConnection) Connector.open(midlet.getAppProperty("UNITYENTRYPOINT").trim());
		
	}

	public static DataOutputStream openRequest(HttpConnection hc, int requestType) throws IOException{

		hc.setRequestMethod("POST");
		String contentType = midlet.getAppProperty("UNITYCONTENTTYPE");
		if (contentType == null) {
			contentType = "*/*";
		} else {
			contentType = contentType.trim();
			if ("NONE".equals(contentType)) {
				contentType = null;
			}
		} 
		if (contentType != null) {
			hc.setRequestProperty("content-type", contentType);
		}
		hc.setRequestProperty("accept", "*/*");


		DataOutputStream dos =  new DataOutputStream(hc.openOutputStream());
		
		String userTag	= "UNITYUSERID";
		if(midlet.getAppProperty("UNITYUSERTAG")!=null){
			userTag = midlet.getAppProperty("UNITYUSERTAG").trim();
		}

		// Field order must match what the server reads. requestType is last, and the caller then
		// writes its command.
		int headerVersion = 80001;
		
		dos.writeInt(headerVersion);
		dos.writeUTF(midlet.getAppProperty(userTag).trim());
		// A non-numeric device id throws NumberFormatException, not IOException.
		dos.writeInt(Integer.parseInt(midlet.getAppProperty("UNITYDEVICEID").trim()));
		dos.writeInt(getGameId());
		dos.writeUTF(language);
		dos.writeInt(0);
		
		dos.writeInt(requestType);

		return dos;
	}
	
	
	/*
	***********************************
	* response
	***********************************
	*/
	
	public static DataInputStream openResponse(HttpConnection hc) throws IOException {
	
		DataInputStream dis = null;
		// Returns null on any non-200 status or when the status cannot be read.
		int httpStatus = 0;
		try {
			httpStatus = hc.getResponseCode();
		}catch(IOException e){
			httpStatus=0;
		}
		if (httpStatus != HttpConnection.HTTP_OK) {
			return dis;
		}
		dis = hc.openDataInputStream();
	
		// All four header fields are consumed, so the returned stream starts at the body. A header
		// that cannot be read closes the stream before the exception is passed on.
		try {
			serverTime = dis.readLong();	//server time
			
			//the remaining header fields are read and skipped
			dis.readInt();
			dis.readUTF();
			dis.readInt();
		}catch(IOException e){
			closeAll(dis,null,null);
			throw e;
		}
		
		return dis;
	}

	public static int getGameId() {
		int gameId = -1;
		try {
			String s = midlet.getAppProperty("UNITYGAMEID");
			if (s != null) {
				gameId = Integer.parseInt(s.trim());
			}
		} catch (Exception e) {
			gameId = -1;
		}
		return gameId;
	}
	
	/**
	 * Each close is guarded separately, so one failure does not skip the rest. Null arguments are
	 * skipped.
	 */
	public static void closeAll(DataInputStream dis, DataOutputStream dos, HttpConnection hc) {
		if (dos != null) {
			try {
				dos.close();
			} catch (IOException ex) {
			}
		}
		if (dis != null) {
			try {
				dis.close();
			} catch (IOException ex) {
			}
		}
		if (hc != null) {
			try {
				hc.close();
			} catch (IOException ex) {
			}
		}
	}
	
}
