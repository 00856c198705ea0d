package com.belnonex.pfu.cloudapi;

import android.util.Log;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.JpgFileInfo;
import com.belnonex.pfu.util.MyLog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.extensions.DriveItem;
import com.microsoft.graph.extensions.IDriveItemCollectionPage;
import com.microsoft.graph.extensions.IDriveItemCollectionRequestBuilder;
import com.microsoft.graph.extensions.IDriveItemSearchCollectionPage;
import com.microsoft.graph.extensions.IDriveItemSearchCollectionRequestBuilder;
import com.microsoft.graph.extensions.IGraphServiceClient;
import com.microsoft.services.msa.LiveConnectSession;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * OneDrive access through the Graph service client. Existence checks block the caller until the
 * asynchronous callbacks complete.
 */
public class OneDriveAPI extends CloudAPI implements IAuthenticationProvider{
	private LiveConnectSession m_ConnectSession = null;
	private String m_scansnapRefPath = "";
	private JsonObject result = null;
	private IGraphServiceClient mGraphServiceClient = null;

	@Override
	public boolean isExistInCloudIgnoreSublist(BaseFileInfo fileInfo) throws CloudException {
		MyLog.addLog("OneDriveAPI", "OneDrive isExistInCloudIgnoreSublist[S]", false);
		// A null argument is reported as NETWORK_ERROR rather than as an argument error.
		if(fileInfo == null){
			MyLog.addLog("OneDriveAPI", "OneDrive isExistInCloudIgnoreSublist[E]", false);
			throw new CloudException(CloudException.CloudError.NETWORK_ERROR);
		}

		//variable for call back
		final boolean [] found ={false};
		final CloudException[] errors = {null};
		final Object lock = new Object();
		final boolean []  bNeedWait = {true};

		// Logs in again when there is no session or it has expired. An authentication failure also
		// logs out before the exception is rethrown.
		if(m_ConnectSession == null){
			try {
				LoginAgain();
			} catch (CloudException CloudE) {
				if (CloudException.CloudError.CLOUD_AUTHENTICATION_ERROR == CloudE.getErrorCode())
				{
					Logout();
				}
				MyLog.addLog("OneDriveAPI", "isExistInCloudIgnoreSublist CloudException" + CloudE, false);
				MyLog.addLog("OneDriveAPI", "OneDrive isExistInCloudIgnoreSublist[E]", false);
				throw CloudE;
			}
		} else if (m_ConnectSession.isExpired()) {
			try {
				LoginAgain();
			} catch (CloudException CloudE) {
				if (CloudException.CloudError.CLOUD_AUTHENTICATION_ERROR == CloudE.getErrorCode())
				{
					Logout();
				}
				MyLog.addLog("OneDriveAPI", "isExistInCloudIgnoreSublist CloudException" + CloudE, false);
				MyLog.addLog("OneDriveAPI", "OneDrive isExistInCloudIgnoreSublist[E]", false);
				throw CloudE;
			}
		}

		try {
			// The id lookup is done only when a remote id is stored. Without one the method goes
			// straight to the name search.
			if(fileInfo.getRemotePath() != null && !fileInfo.getRemotePath().equals("")){
				try {
					bNeedWait[0] = true;
					// The Graph request runs on its own thread and reports back through the
					// callback. This thread blocks on lock until the callback notifies it.
					new Thread() {
						@Override
						public void run() {
							mGraphServiceClient.getMe().getDrive().getItems(fileInfo.getRemotePath()).buildRequest().get(new ICallback<DriveItem>() {
								@Override
								public void success(DriveItem result) {

									JsonObject RawObject = result.getRawObject();
									if(RawObject != null) {
										if (RawObject.get("id").getAsString() != null && RawObject.get("id").getAsString() != "")
										{
											// When the item's server name differs from the local
											// name, the server name is kept as the cloud file name
											// and the file still counts as found.
											if (!RawObject.get("name").getAsString().equals(fileInfo.getName())) {
												fileInfo.setCloudFileName(RawObject.get("name").getAsString());
												Log.i("OneDriveAPI", "Sync File New Name is : " + fileInfo.getCloudFileName());
											}
											found[0] = true;
										}
										else
										{
											found[0] =false;
										}
									} else {
										errors[0] = new CloudException(CloudException.CloudError.NETWORK_ERROR);
										MyLog.addLog("OneDriveAPI", "isExistInCloudIgnoreSublist CloudException:" + String.valueOf(errors[0]), false);
									}
									synchronized(lock)
									{
										lock.notify();
									}
									bNeedWait[0] = false;
								}

								@Override
								public void failure(ClientException ex) {
									if (ex.getMessage() != null) {
										// Only a failure message containing "Not Found" maps to
										// CLOUD_DATA_NOT_EXIST, which still allows the name search
										// below. Every other failure becomes NETWORK_ERROR and
										// suppresses it.
										if (ex.getMessage().contains("Not Found")) {
											errors[0] =new CloudException(CloudException.CloudError.CLOUD_DATA_NOT_EXIST);
										} else {
											errors[0] =new CloudException(CloudException.CloudError.NETWORK_ERROR);
										}
									} else {
										errors[0] = new CloudException(CloudException.CloudError.NETWORK_ERROR);
									}
									MyLog.addLog("OneDriveAPI", "isExistInCloudIgnoreSublist CloudException:" + String.valueOf(errors[0]), false);
									synchronized (lock) {
										lock.notify();
									}
									bNeedWait[0] = false;
								}
							});
						}
					}.start();

					if(bNeedWait[0]) {
						synchronized(lock)
						{
							lock.wait();
						}
					}
				}catch(InterruptedException e)
				{
					errors[0] = new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
				}catch(IllegalArgumentException e)
				{
					errors[0] = new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
				}catch(NullPointerException e)
				{
					errors[0] = new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
				}

				if(found[0] && errors[0]==null)
				{
					// For file type 3 with sub files, all child pages are listed so that each sub
					// file's cloud name can be refreshed by remote id. An error here is thrown
					// even though the parent was found.
					if(fileInfo.getFileType() == 3 && fileInfo.getSubFileList() != null && fileInfo.getSubFileList().size()>0)
					{
						ArrayList<BaseFileInfo> list = new ArrayList<>();
						try {
							final IDriveItemCollectionPage[] page = {null};
							final ICallback<IDriveItemCollectionPage> CallbackGetCloudFileInSubList = new ICallback<IDriveItemCollectionPage>() {
								@Override
								public void success(IDriveItemCollectionPage iDriveItemCollectionPage) {
									page[0] = iDriveItemCollectionPage;
									// Each page overwrites errors[0], so a failed page ends the
									// loop through the error check below.
									errors[0] = getCloudFileInSublistCallback(list, iDriveItemCollectionPage);
									synchronized(lock)
									{
										lock.notify();
									}
									bNeedWait[0] = false;
									MyLog.addLog("OneDriveAPI", "isExistInCloudIgnoreSublist(CallbackGetCloudFileInSubList) success call end", false);
								}

								@Override
								public void failure(ClientException ex) {
									errors[0] = new CloudException(ex, CloudException.CloudError.NETWORK_ERROR);
									synchronized(lock)
									{
										lock.notify();
									}
									bNeedWait[0] = false;
									MyLog.addLog("OneDriveAPI", "isExistInCloudIgnoreSublist(CallbackGetCloudFileInSubList) failure call end." + ex, false);
								}
							};

							while(true)
							{
								bNeedWait[0] =true;
								// result is a shared field that the page callback refills. It is
								// cleared before each page and after the loop ends.
								result = null;
								//loop for all SubFile
								try {
									// LastPage1 is the same array object as page, so after the
									// wait it holds the page the callback just stored. The loop
									// ends once that page has no next page.
									final IDriveItemCollectionPage[] LastPage1  = page;
									if(page[0] == null) {
										new Thread() {
											@Override
											public void run() {
												mGraphServiceClient.getMe().getDrive().getItems(fileInfo.getRemotePath()).getChildren().buildRequest().get(CallbackGetCloudFileInSubList);
											}
										}.start();
									}
									else
									{
										new Thread() {
											@Override
											public void run() {
												((IDriveItemCollectionRequestBuilder) LastPage1[0].getNextPage()).buildRequest().get(CallbackGetCloudFileInSubList);
											}
										}.start();
									}

									if(bNeedWait[0]) {
										synchronized(lock)
										{
											lock.wait();
										}
									}
									if (errors[0] != null) //error occurred
									{
										MyLog.addLog("OneDriveAPI", "isExistInCloudIgnoreSublist(CallbackGetCloudFileInSubList) CloudException." + errors[0], false);
										result = null;
										break;
									} else if (LastPage1[0] == null || LastPage1[0].getNextPage() == null) {  //all data is end
										result = null;
										break;
									}
								} catch (IllegalArgumentException ex) {
									errors[0] = new CloudException(ex, CloudException.CloudError.NETWORK_ERROR);
									break ;
								}catch (NullPointerException eNullPoint)
								{
									errors[0] = new CloudException(eNullPoint, CloudException.CloudError.NETWORK_ERROR);
									break ;
								}catch (InterruptedException eInterrupt)
								{
									errors[0] = new CloudException(eInterrupt, CloudException.CloudError.NETWORK_ERROR);
									break ;
								}
							}

						}catch(IllegalArgumentException ex)
						{
							errors[0] = new CloudException(ex, CloudException.CloudError.NETWORK_ERROR);
						}catch (NullPointerException eNullPoint)
						{
							errors[0] = new CloudException(eNullPoint, CloudException.CloudError.NETWORK_ERROR);

						}

						if(list.size() >0) {
							//compare belong to link file which cloud file list has save file
							for (BaseFileInfo subfile : fileInfo.getSubFileList()) {
								// Sub files with no remote id or no local full path cannot be
								// matched and are left unchanged.
								if(subfile.getRemotePath() == null || subfile.getRemotePath().equals("") || subfile.getFullPathName()==null||subfile.getFullPathName().equals(""))
								{
									continue ;
								}

								for (BaseFileInfo cloudfile : list) {
									// The match is by remote id only. After the first match the
									// inner loop stops.
									if (subfile.getRemotePath().equals(cloudfile.getRemotePath())) {
										if (!subfile.getName().equals(cloudfile.getName())) {
											subfile.setCloudFileName(cloudfile.getName());
											Log.i("OneDriveAPI", "Sub File New Name is : " + subfile.getCloudFileName());
										}
										break;
									}
								}
							}
						}
					}
				}
			}
			// Falls back to a name search when the id lookup was skipped, found nothing, or failed
			// with CLOUD_DATA_NOT_EXIST. Any other error skips the search and is thrown at the
			// end.
			if(!found[0] && (errors[0] == null || errors[0].getErrorCode() == CloudException.CloudError.CLOUD_DATA_NOT_EXIST))
			{
				try
				{
					String[] strFileName = {"", ""};
					// The original name, when set, is preferred over the current name for both the
					// match and the query.
					if (fileInfo.getStrOriName() != null && !fileInfo.getStrOriName().equals("")) {
						strFileName[0] = fileInfo.getStrOriName();
						try {
							strFileName[1] = URLEncoder.encode(fileInfo.getStrOriName(), "utf-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} else {
						strFileName[0] = fileInfo.getName();
						try {
							strFileName[1] = URLEncoder.encode(fileInfo.getName(), "utf-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}

					String[] strFolderGuid = {""};
					// Without a folder GUID, the expected parent of the file is the
					// m_scansnapRefPath folder.
					if (fileInfo.getFolderGuid() != null && !fileInfo.getFolderGuid().equals("")) {
						strFolderGuid[0] = fileInfo.getFolderGuid();
					} else {
						// if folderguid is null, then set scansnap refpath as parent folder
						strFolderGuid[0] = m_scansnapRefPath;
					}

					final IDriveItemSearchCollectionPage[] page = {null};



					final ICallback<IDriveItemSearchCollectionPage> CallbackSearch = new ICallback<IDriveItemSearchCollectionPage>() {
						@Override
						public void success(IDriveItemSearchCollectionPage iDriveItemSearchCollectionPage) {
							page[0] = iDriveItemSearchCollectionPage;
							errors[0] = searchCloudFileCallback(iDriveItemSearchCollectionPage, strFolderGuid, strFileName, found);
							synchronized(lock)
							{
								lock.notify();
							}
							bNeedWait[0] = false;
							MyLog.addLog("OneDriveAPI", "isExistInCloudIgnoreSublist(CallbackSearch) success call end", false);
						}

						@Override
						public void failure(ClientException ex) {
							errors[0] = new CloudException(CloudException.CloudError.NETWORK_ERROR);
							synchronized(lock)
							{
								lock.notify();
							}
							bNeedWait[0] = false;
							MyLog.addLog("OneDriveAPI", "isExistInCloudIgnoreSublist(CallbackSearch) failure call end" + ex, false);
						}
					};

						while(true) {
							bNeedWait[0] = true;
							final String[] strName = strFileName;
							if(page[0] == null) {
								new Thread() {
									@Override
									public void run() {

										// The search is always scoped to the m_scansnapRefPath
										// item and queries with the URL-encoded name, not the raw
										// one.
										mGraphServiceClient.getMe().getDrive().getItems(m_scansnapRefPath).getSearch(strName[1]).buildRequest().get(CallbackSearch);
									}
								}.start();
							}
							else
							{
								new Thread() {
									@Override
									public void run() {
										((IDriveItemSearchCollectionRequestBuilder)page[0].getNextPage()).buildRequest().get(CallbackSearch);
									}
								}.start();
							}

							if(bNeedWait[0]) {
								synchronized(lock)
								{
									lock.wait();
								}
							}

							// Found is checked first, so a match on this page ends the search
							// without fetching further pages.
							if (found[0])
							{
								MyLog.addLog("OneDriveAPI", "isExistInCloudIgnoreSublist(CallbackSearch) file is found.", false);
								break;
							}
							else if (errors[0] != null) //error occurred
							{
								MyLog.addLog("OneDriveAPI", "isExistInCloudIgnoreSublist(CallbackSearch) CloudException." + errors[0], false);
								break;
							}
							else if (page[0]== null || page[0].getNextPage() == null) {  //all data is end
								break;
							}
						}

				}catch(InterruptedException e)
				{
					errors[0] = new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
				}catch(IllegalArgumentException e)
				{
					errors[0] = new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
				}catch(NullPointerException e)
				{
					errors[0] = new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
				}
			}
		} finally {
			MyLog.addLog("OneDriveAPI", "OneDrive isExistInCloudIgnoreSublist[E]", false);
		}

		// An error from any stage wins over found, so callers get either true/false or an
		// exception.
		if(errors[0] !=null)
		{
			throw errors[0];
		}
		return found[0];
	}
	  /**
	   * Collects the photo items with a .jpg or .jpeg extension from one child page into list,
	   * with their id, name, size and GMT modify date. Returns NETWORK_ERROR when the page has no
	   * raw object or no "value" array.
	   */
	  private CloudException getCloudFileInSublistCallback(ArrayList<BaseFileInfo> list, IDriveItemCollectionPage iDriveItemCollectionPage)
	  {
		  CloudException error = null;
		  result = null;
		  result = iDriveItemCollectionPage.getRawObject();
		  if(result != null) {
			  JsonArray dataArray = result.get("value").getAsJsonArray();
			  if (dataArray != null) {
				  for (int i = 0; i < dataArray.size(); i++) {
					  JsonObject fileObject = dataArray.get(i).getAsJsonObject();
					  if (fileObject.has("photo")) {
						  int nLastdot = fileObject.get("name").getAsString().lastIndexOf('.');
						  if (nLastdot != -1) {
							  // The extension is lower-cased before comparing, so "Scan.JPG"
							  // yields ".jpg" and is accepted. Names without a dot are skipped.
							  String strExt = fileObject.get("name").getAsString().substring(nLastdot, fileObject.get("name").getAsString().length()).toLowerCase();
							  if (strExt.equals(".jpg") || strExt.equals(".jpeg")) {
								  boolean file_is_illegal = false;
								  //check file name legal status
								  //nLastDot = -1 represent there is no dot
								  int nLastDot = fileObject.get("name").getAsString().lastIndexOf(".");
								  String strFielNameTmp = (nLastDot == -1) ? fileObject.get("name").getAsString() : fileObject.get("name").getAsString().substring(0, nLastDot);
								  // An entry is collected only when checkFileName returns true for
								  // the name without its extension.
								  if (strFielNameTmp != null && this.checkFileName(strFielNameTmp)) {
									  file_is_illegal = true;
								  }
								  if (file_is_illegal) {
									  BaseFileInfo subfile = new JpgFileInfo();
									  subfile.setRemotePath(fileObject.get("id").getAsString());
									  subfile.setStrName(fileObject.get("name").getAsString());
									  subfile.setFileType(1);
									  //get size from file object
									  subfile.setSize(fileObject.get("size").getAsLong());

									  try {
										  if (fileObject.has("fileSystemInfo")) {
											  String strModifyDate = fileObject.get("fileSystemInfo").getAsJsonObject().get("lastModifiedDateTime").getAsString();
											  // Reads the timestamp as GMT. parse reads only the
											  // leading date-time and ignores any trailing
											  // fraction or zone suffix.
											  SimpleDateFormat CloudSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
											  CloudSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
											  Date ResultDate = CloudSimpleDateFormat.parse(strModifyDate);
											  subfile.setCloudModifyDateThisTime(ResultDate);
											  subfile.setCloudLastModifyDate(ResultDate);
											  subfile.setDate(ResultDate);
										  }
									  }catch (ParseException ex)
									  {
										  // A bad timestamp aborts the rest of this page with an
										  // error. Entries already added from this page stay in
										  // list.
										  return new CloudException(ex, CloudException.CloudError.NETWORK_ERROR);
									  }
									  list.add(subfile);
								  }
							  }
						  }
					  }
				  }
			  }
			  else{
				  error = new CloudException(CloudException.CloudError.NETWORK_ERROR);
				  MyLog.addLog("OneDriveAPI", "getCloudFileInSublistCallback CloudException" + error, false);
			  }
		  }
		  else{
			  error = new CloudException(CloudException.CloudError.NETWORK_ERROR);
			  MyLog.addLog("OneDriveAPI", "getCloudFileInSublistCallback CloudException" + error, false);
		  }

		  return error;
	   }

	   /**
	    * Scans one search page and sets found[0] on the first item matching both the folder id and
	    * the name. Returns NETWORK_ERROR when the page has no raw object or no "value" array.
	    */
	   private CloudException  searchCloudFileCallback(IDriveItemSearchCollectionPage collectionPage, String[] strFolderGuid, String[] strFileName, boolean[] found) {
		   CloudException error = null;
		   JsonObject result = collectionPage.getRawObject();
		   if(result != null) {
			   JsonArray dataArray = result.get("value").getAsJsonArray();
			   if (dataArray != null) {
				   for (int i = 0; i < dataArray.size(); i++) {
					   JsonObject fileObject = dataArray.get(i).getAsJsonObject();
					   String cloudfileFolderId = fileObject.get("parentReference").getAsJsonObject().get("id").getAsString();
					   String cloudfileName = fileObject.get("name").getAsString();
					   // A hit needs both the exact parent folder id and the exact unencoded name.
					   // The URL-encoded name is only the search query, so a same-named file in
					   // another folder does not count.
					   if(strFolderGuid[0].equals(cloudfileFolderId) && strFileName[0].equals(cloudfileName))
					   {
						   found[0] = true;
						   break;
					   }
				   }
			   } else {
				   error = new CloudException(CloudException.CloudError.NETWORK_ERROR);
				   MyLog.addLog("OneDriveAPI", "searchCloudFileCallback CloudException" + error, false);
			   }
		   }
		   else{
			   error = new CloudException(CloudException.CloudError.NETWORK_ERROR);
			   MyLog.addLog("OneDriveAPI", "searchCloudFileCallback CloudException" + error, false);
		   }
		   return error;
	   }
}
