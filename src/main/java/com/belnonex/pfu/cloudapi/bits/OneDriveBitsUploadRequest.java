/*
 * Uploads one file with the BITS protocol through POSTs to one URI, run in order by execute:
 * create a session, send the file in 60 MiB fragments, close the session. Each step makes a fresh
 * HttpClient and HttpPost, keeps them in fields while the call runs so a cancelling thread can
 * abort the POST through getRequest, and shuts the client down afterwards. The session id from the
 * first step is stored and sent by the later two. The cancel flag is read between steps and after
 * each fragment.
 */
package com.belnonex.pfu.cloudapi.bits;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class OneDriveBitsUploadRequest {
	private HttpClient	client;
	/**
	 * The POST of the step now running; replaced at the start of each step.
	 */
	private HttpPost request;
	private UploadProgressListener listener;
    protected final URI pathUri;
    /**
     * Set from the create response; null if that response had no session header.
     */
    private String	sessionId;
    private String accessToken;
    private static int CONNECT_TIMEOUT_IN_MS = 30000;
    private static int SOCKET_TIMEOUT_IN_MS = 30000;
    private boolean		bCancel;
    private File file;
    /**
     * Bytes of fragments already answered with 200, read by the task to compute remaining bytes;
     * zero outside uploadBitsFragments.
     */
    private long uploadedLength;

    public OneDriveBitsUploadRequest(String filePath, File file,
                                     String userId,  String accessToken){
        this.pathUri = OneDriveBitsConfig.buildUri(userId,filePath);
        this.accessToken = accessToken;
        this.file = file;
        uploadedLength = 0;
    }

	/**
	 * Returns null on every path; a step's failure status raises OneDriveBitsException with no
	 * message, and a seen cancel returns early without one.
	 */
	public BitsResponseResult execute() throws OneDriveBitsException {
		 BitsResponseResult createBitsResult = createBitsSession();
		 if(bCancel){
			 return null;
		 }
		 if (createBitsResult != null&&createBitsResult.getStatusCode()==OneDriveBitsConfig.BITS_CREATE_SUCCESS) {
			 sessionId = createBitsResult.getSessionId();
			 BitsResponseResult uploadFragmentResult = uploadBitsFragments();
			 if(bCancel){
				 return null;
			 }
			 if(uploadFragmentResult!=null&&uploadFragmentResult.getStatusCode()==OneDriveBitsConfig.BITS_UPLOAD_SUCCESS){
				 BitsResponseResult closeBitsResult = closeBitsSession();
				 if(bCancel){
					 return null;
				 }
				 // Close must also answer 200; anything else fails the whole upload even though
				 // all fragments went up.
				 if(closeBitsResult==null||closeBitsResult.getStatusCode()!=OneDriveBitsConfig.BITS_UPLOAD_SUCCESS){
					 throw new OneDriveBitsException();
				 }
			 }else{
				 throw new OneDriveBitsException(); 
			 }	 
	     } else {
	    	 throw new OneDriveBitsException();
	     }
        return null;
	}
	
	public void addListener(UploadProgressListener listener){
		this.listener = listener;
	}
	
	private BitsResponseResult createBitsSession() throws OneDriveBitsException {
		request = new HttpPost();
		client = getHttpClient();

		try {
			request.setURI(this.pathUri);
			OneDriveBitsConfig.addCreateSessionHeader(request, accessToken);
			HttpResponse response = client.execute(request);
			// Only 201 counts; the session id header is matched case-insensitively and the first
			// one is kept.
			if (response.getStatusLine().getStatusCode() == OneDriveBitsConfig.BITS_CREATE_SUCCESS) {
				BitsResponseResult createResponse = new BitsResponseResult();
				createResponse.setStatusCode(OneDriveBitsConfig.BITS_CREATE_SUCCESS);
				Header[] headers = response.getAllHeaders();
				for(Header header:headers){
					 if(header.getName().equalsIgnoreCase(OneDriveBitsConfig.BITS_SESSION_RESULT_KEY)){
						 createResponse.setSessionId(header.getValue());
						 break;
					 }
				 }
				 return createResponse;
			} else {
				// Aborting releases the connection before the finally shuts the client down; the
				// null then makes execute throw.
				request.abort();
				return null;
			}
		} catch (ClientProtocolException e) {
			throw new OneDriveBitsException(e);
		} catch (IOException e) {
			throw new OneDriveBitsException(e);
		} finally {
			// Runs on success, failure and exception alike, so each step owns its client and
			// getClient is null between steps.
			if (client != null) {
				client.getConnectionManager().shutdown();
				client = null;
			}
		}
	}
	
	private BitsResponseResult uploadBitsFragments() throws OneDriveBitsException {
		 RandomAccessFile randomAccessFile = null;
		 uploadedLength = 0;
		 long startSize;
		 long endSize;
		 long fileLength = getUploadFileLength();
		 long fragmentSize = OneDriveBitsConfig.BITS_UPLOAD_FRAGMENT_SIZE;
		 // Example: 150,000,000 / 62,914,560 is about 2.38, rounded up to 3 fragments. An empty or
		 // missing file gives 0, the loop never runs and null is returned, which execute turns
		 // into an exception.
		 int fragmentNum = (int) Math.ceil((double) fileLength / fragmentSize);
         BitsResponseResult uploadFragmentResult = null;
		 try {
			 randomAccessFile = new RandomAccessFile(file, "r");
			 for (int i = 0; i < fragmentNum; i++) {
                 startSize = i * fragmentSize;
                 if (i < fragmentNum - 1) {
                     // Inclusive end; in the 3-fragment example the ranges are 0-62914559,
                     // 62914560-125829119 and 125829120-149999999.
                     endSize = (i + 1) * fragmentSize - 1;
                 } else {
                     endSize = fileLength - 1;
                 }

                 String contentRange = String.format("bytes %s/%s", startSize
                         + "-" + endSize, fileLength);
                 randomAccessFile.seek(startSize);

                 // At most one fragment size, so the cast fits an int; the whole fragment is held
                 // in memory.
                 int readSize = (int) (endSize - startSize + 1);
                 byte[] fileByte = new byte[readSize];
                 randomAccessFile.read(fileByte);

                 ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
                         fileByte);
                 // A new entity per fragment, so the listener's byte count restarts at zero for
                 // each fragment.
                 ProgressableEntity fragementEntity = new ProgressableEntity(new InputStreamEntity(
                         byteArrayInputStream, fileByte.length), listener);

                 uploadFragmentResult = uploadSingleFragment(
                        fragementEntity, contentRange);

                 // Stops at the first fragment that fails, returns null, or finishes after cancel;
                 // the last result is what the method returns.
                 if (!bCancel && uploadFragmentResult != null
                         && uploadFragmentResult.getStatusCode() == OneDriveBitsConfig.BITS_UPLOAD_SUCCESS) {
                     // 1 fragement is uploaded successfully
                     uploadedLength = uploadedLength + fileByte.length;
                 } else {
                     break;
                 }
             }
		 } catch (ClientProtocolException e) {
			 throw new OneDriveBitsException(e);
		 } catch (FileNotFoundException e) {
			 throw new OneDriveBitsException(e);
		 } catch (IOException e) {
			 throw new OneDriveBitsException(e);
		 } catch (RuntimeException e) {
			 // An IllegalStateException with exactly the message Adapter is detached. is
			 // swallowed, and the method returns the last fragment result as it stood, possibly
			 // null.
			 if (e instanceof IllegalStateException
					 && e.getMessage().equals("Adapter is detached.")) {
			 } else
				 throw new OneDriveBitsException(e);
		 } catch (Exception e) {
			 throw new OneDriveBitsException(e);
		 } finally {
			 if (randomAccessFile != null) {
				 try {
					 randomAccessFile.close();
				 } catch (IOException e){
					 throw new OneDriveBitsException(e);
				 }
			 }
			 // Reset so no stale count leaks into later progress math.
			 uploadedLength = 0;
		 }
		
		return uploadFragmentResult;
	}
	 
	/**
	 * Throws IOException as is; uploadBitsFragments wraps it.
	 */
	private BitsResponseResult uploadSingleFragment(
			ProgressableEntity entity, String contentRange) throws IOException{	   
	    request = new HttpPost();
		client = getHttpClient();
		try {
			request.setURI(this.pathUri);
			OneDriveBitsConfig.addFragmentHeader(request, accessToken, sessionId, contentRange);
			request.setEntity(entity);
			System.out.println("uploadSingleFragment -- contentRange:" + contentRange + " -- start");
			HttpResponse response = client.execute(request);
			System.out.println("uploadSingleFragment -- contentRange:" + contentRange + " -- end");
			if (response.getStatusLine().getStatusCode() == OneDriveBitsConfig.BITS_UPLOAD_SUCCESS) {
				BitsResponseResult fragementResponse = new BitsResponseResult();
				fragementResponse.setStatusCode(OneDriveBitsConfig.BITS_UPLOAD_SUCCESS);
				return fragementResponse;
			} else {
				request.abort();
				return null;
			}
		} catch (ClientProtocolException e) {
			// ClientProtocolException is an IOException, so catching it first keeps a protocol
			// error from being read as a cancellation below.
			throw e;
		} catch (IOException e) {
			// An abort from onProgress surfaces here as an IOException; with cancel set it becomes
			// a null result.
			if (bCancel) {
				return null;
			}
			throw e;
		} finally {
			if (client != null) {
				client.getConnectionManager().shutdown();
				client = null;
			}
		}
	 }

	private BitsResponseResult closeBitsSession() throws OneDriveBitsException{		
		request = new HttpPost();
		client = getHttpClient();

		try {
			request.setURI(this.pathUri);
			OneDriveBitsConfig.addCloseSessionHeader(request, accessToken, sessionId);
			System.out.println("closeBitsSession -- start");
			HttpResponse response = client.execute(request);
			System.out.println("closeBitsSession -- end");
			if (response.getStatusLine().getStatusCode() == OneDriveBitsConfig.BITS_UPLOAD_SUCCESS) {
				BitsResponseResult closeResponse = new BitsResponseResult();
				closeResponse.setStatusCode(OneDriveBitsConfig.BITS_UPLOAD_SUCCESS);
				return closeResponse;
			} else {
				request.abort();
				return null;
			}
		} catch (ClientProtocolException e) {
			throw new OneDriveBitsException(e);
		} catch (IOException e) {
			throw new OneDriveBitsException(e);
		} finally {
			if (client != null) {
				client.getConnectionManager().shutdown();
				client = null;
			}
		}

	}

	 /**
	  * Builds a new client with its own thread-safe connection manager on every call: 30 s connect
	  * and read timeouts, HTTP/1.1, up to 100 connections, http on 80 and https on 443. The caller
	  * must shut its manager down.
	  */
	 private static synchronized HttpClient getHttpClient(){
			final HttpParams httpParams = new BasicHttpParams();			
			HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT_IN_MS);
			HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT_IN_MS);
			ConnManagerParams.setMaxTotalConnections(httpParams, 100);
			HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
			
			// Create and initialize scheme registry
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(
					new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(
					new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
			return new DefaultHttpClient(cm,httpParams);
		}
	 
    public long getUploadFileLength() {
        // No file means length 0; File.length also gives 0 for a file that doesn't exist.
        if (file == null) {
            return 0;
        }
        return file.length();
    }

    public long getUploadedFileLength() {
        return uploadedLength;
    }

    /**
     * Non-null only while a step is running.
     */
    public HttpClient getClient() {
        return client;
    }

    public HttpPost getRequest() {
        return request;
    }

    /**
     * Only sets the flag; aborting the running POST happens in the task's onProgress.
     */
    public void setCancel(boolean cancel){
    	this.bCancel = cancel;
    }
    
    public boolean isCancel(){
    	return this.bCancel;
    }
}
