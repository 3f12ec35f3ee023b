package unity;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.HttpConnection;

/**
 * Every call uses request type 1. The command string written next selects the operation.
 */
public class HighScoreClient extends GameServer{

		

	/**
	 * Envia um highscore ao servidor.
	 * 
	 * @param amount - quantidade a ser inserida.
	 * @param user - usuario que conseguiu o highscore.
	 * @param order - texto adicional enviado ao servidor.
	 * @param buffer - String em que os dados do servidor serao retornados. Se for nulo os dados serao ignorados.
	 * @return - valor retornado pelo servidor, ou -1 se houver um erro.
	 */
	public static int addHighScore(int amount, String user, String order, StringBuffer buffer){
	

		HttpConnection hc = null;
		DataOutputStream dos = null;	        
		DataInputStream dis = null;

		int result = -1;
		try {


			hc = openConnection();
			dos = openRequest(hc, 1);
			dos.writeUTF("addHighScore");
			dos.writeInt(amount);
			dos.writeUTF(user==null?"":user);
			dos.writeUTF(order==null?"":order);
			
			// A failure after the readInt below still returns the server's code, not -1.
			dis = openResponse(hc);
			result = dis.readInt();
			if(buffer!=null){
				buffer.append(dis.readUTF());
			}

		} catch (Exception e) {
			return result;
		} finally {
			closeAll(dis,dos,hc);
		}

		return result;
	}

	
	/**
	 * Requisita highscores do servidor.
	 * 
	 * @param items - primeiro valor enviado ao servidor.
	 * @param type - segundo valor enviado ao servidor.
	 * @param user - dados a respeito do usuario
	 * @return - resposta encontrada no servidor, ou null em caso de erro.
	 */
	public static DataInputStream getHighScore(int items, int type, String user){
		

		HttpConnection hc = null;
		DataOutputStream dos = null;	        
		DataInputStream dis = null;

		try {

			hc = openConnection();
			dos = openRequest(hc, 1);
			dos.writeUTF("getHighScore");
			dos.writeInt(items);
			dos.writeInt(type);
			dos.writeUTF(user==null?"":user);
			
			
			dis = openResponse(hc);
			// The result code is consumed and not returned. The caller gets the stream positioned
			// after it.
			int rc = dis.readInt();
			if (rc < 0) {	//negative code: no data to return
				dis.close();
				dis = null;
			} 
		} catch (Exception e) {
			GameServer.closeAll(dis,dos,hc);
			dos = null;
			hc = null;
			dis = null;
		} finally {
			// Closes the output, and the connection only when no stream is returned: the host's
			// close ends the connection's streams too. The caller owns the returned stream and
			// must close it. After the catch, all three are null and nothing happens.
			GameServer.closeAll(null,dos,dis==null?hc:null);
		}

		return dis;
	}
	
	/**
	 * Consulta uma propriedade do usuário no servidor.
	 *
	 * @param user - nome do usuário a ser consultado no servidor.
	 * @param buffer - StringBuffer que será preenchido pelos dados do servidor. Se for nulo os dados desse buffer são ignorados.
	 * @return - valor retornado pelo servidor, ou 0 se a consulta falhar antes da resposta.
	 */
	public static int lookupUserProp(String user, StringBuffer buffer){
		
		HttpConnection  hc = null;
		DataOutputStream dos = null;
		DataInputStream dis = null;

		// Stays 0 until the server's code is read.
		int result = 0;
		try {

			hc = openConnection();

			dos = openRequest(hc, 1);

			dos.writeUTF("LookupUserProp");

			// A null user throws inside writeUTF, and the method returns 0.
			dos.writeUTF(user);

			dis = openResponse(hc);
			result = dis.readInt();
			if(buffer!=null){
				buffer.append(dis.readUTF());
			}
			

		} catch (Exception e) {
			return result;
		} finally {
			closeAll(dis,dos,hc);
		}

		
		
		return result;
		
	}
	
	
}
