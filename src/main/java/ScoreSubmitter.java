/*
 * Posts one score to a web service over HTTP on a background thread. The static setters supply
 * game and client ids and a password. prepareSubmission builds the form body and endpoint, and
 * does nothing while any of the three is unset. submit then starts run, which sends the body,
 * reads the whole reply and keeps the text after its result code in message. finished becomes true
 * when the attempt ends, whether or not it succeeded.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ScoreSubmitter implements Runnable
{

	boolean finished;
	/**
	 * -99 marks an unset id. sgdId is sent only when it is non-negative.
	 */
	private static int gameId = -99;
	private static int sgdId = -99;
	private static int clientId = -99;
	private static String password = "";
	private static String version = "11";
	private static String baseUrl = "http://www.scores.example/";
	private static Thread worker;
	private static String endpoint;
	private static String response;
	public static String payload;
	private static boolean running;
	static String message = "";

	public ScoreSubmitter()
	{
		worker = null;
	}

	public final void submit()
	{
		finished = false;
		// Clearing worker lets start create a fresh thread even after an earlier submission.
		worker = null;
		this.start();
	}

	public final void start()
	{
		if (worker == null) {
			worker = new Thread(this);
			running = true;
			worker.start();
		}
	}

    public static final void setGameId(int id)
    {
        gameId = id;
    }

    public static final void setClientId(int id)
    {
        clientId = id;
    }

    public static final void setPassword(String p)
    {
        password = p;
    }

    public static final void prepareSubmission(String username, int score, String proofToken)
    {
        if (clientId == -99) return;
        if (password == "") return;
        if (gameId == -99) return;

        String requestData = "gid=" + gameId;
        requestData += "&cid=" + clientId;
        requestData += "&cpw=" + password;
        if (sgdId >= 0)
        {
        	requestData += "&sgd=" + sgdId;
        }
		// message shows the username until a parsed server reply replaces it.
		message = username;
        requestData += "&pid=" + formEncode(username);
        requestData += "&score=" + Integer.toString(score);
        requestData += "&scp=" + formEncode(proofToken);
        requestData += "&rxv=" + version;

        endpoint = baseUrl+"rxscadd.php";
        payload = requestData;
    }

    private static String formEncode(String s)
    {
        // String.valueOf turns null into "null". Every byte except letters, digits and - _ . * is
        // then percent-encoded, so a space becomes %20.
        String text = String.valueOf(s);
        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (Exception e) {
            bytes = text.getBytes();
        }
        final String hex = "0123456789ABCDEF";
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '*') {
                sb.append((char) c);
            } else {
                sb.append('%');
                sb.append(hex.charAt(c >> 4));
                sb.append(hex.charAt(c & 0x0f));
            }
        }
        return sb.toString();
    }

	public final void run()
	{

		HttpConnection hc = null;
		DataInputStream stream = null;
		DataOutputStream outputStream = null;

		StringBuffer sb = new StringBuffer();
		int c;
		response = "";
		
		final Thread innerWorker = Thread.currentThread();
		// The loop continues only while this thread is still the current worker. The finally block
		// always clears running, so it makes one pass.
		while (worker == innerWorker && running) {
			try {
				byte [] data = payload.getBytes();
				hc = (HttpConnection) Connector.open(endpoint);
				hc.setRequestMethod("POST");
				hc.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				outputStream = hc.openDataOutputStream();
				outputStream.write(data);
				outputStream.close();
				stream = new DataInputStream(hc.openInputStream());

				while ((c = stream.read()) != -1) {
					sb.append((char)c);
				}
				response = sb.toString();
				
				try {
					if (response != "") {
						// the reply starts with a three-digit result code
						Integer.parseInt(response.substring(0,3));
						message = response.substring(4,response.length());
					}
				} catch (Exception n) {
				}
			} catch (Exception e) {
				running = false;
			} finally {
				try {
					if (hc != null) {
						hc.close();
					}
					hc = null;
				} catch (IOException ie) {
				}
				try {
					if (stream != null) {
						stream.close();
					}
					stream = null;
				} catch (IOException ie) {
				}
				try {
					if (outputStream != null) {
						outputStream.close();
					}
					outputStream = null;
				} catch (IOException ie) {
				}
				
				running = false;
				// finished is set after every attempt, including failed connections, so callers
				// can poll it.
				this.finished = true;
			}
			
		}
	}

}
