package com.belnonex.pfu.net;

import com.belnonex.pfu.ScanSnapConnectApplication.ScanSnapSettings;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.preference.CarrySettingControl;
import com.belnonex.pfu.util.MyLog;

/**
 * Turns ScanSnapSettings into the scan parameter block and its window descriptors. m_targetDevice
 * is static, so every instance reads the same device, while the feed and long-page fields belong
 * to each instance and persist between scans.
 */
public class SSDevCtl {
	private static HostInfo m_targetDevice = null;
	public static ConnectionManager m_ConManager;
	private int m_nFeedSettings = 0;
	private boolean m_bMultiFeed = true;
	
	//ix1300 特殊处理
	private int m_nIX1300FeedSettings = -1;
	private int m_nUTurnFeedSettings = 0;
	private int m_nReTurnFeedSettings = 0;
	//长纸扫描标识	
	private int m_nLongPageMode = -1;
	
	private SSHardStatus m_hardStatus = null;

	/**
	 * Fills one window descriptor. converSettingsToParams passes image mode 3 for the mono window,
	 * 1 for color and 2 for gray. Clears result first, and returns false on any setting outside
	 * the handled values, leaving the descriptor partly filled.
	 */
	private boolean SetWindowInfo(ScanSnapSettings setinfo,SSWindowInfo _SSWindowInfo,boolean bAttachedScan,int nImgMode,SSResult result)
	{
		MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";SetWindowInfo Begin",false);
		result.clear();
		if( setinfo == null || _SSWindowInfo == null )
		{
			result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
			MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";SetWindowInfo Over" + "  Err : Failed to check param",false);
			return false;
		}
		
		//获取颜色模式
		if(setinfo.getColorMode() == 0)
		{
            // With color mode 0 only image modes 1 and 2 are accepted. converSettingsToParams
            // never asks for mode 3 here, because mode 0 leaves mono detection off. Attached scans
            // use window IDs 0 and 1, others use 128 and 129.
            if (bAttachedScan)
            {
                switch (nImgMode)
                {
                    case 1:
                        _SSWindowInfo.nWndID = 0;
                        break;
                    case 2:
                        _SSWindowInfo.nWndID = 1;
                        break;

                    default:
                        return false;
                }
            }
            else
            {
                switch (nImgMode)
                {
                    case 1:
                        _SSWindowInfo.nWndID = 128;
                        break;
                    case 2:
                        _SSWindowInfo.nWndID = 129;
                        break;

                    default:
                        return false;
                }
            }
		}
		else
        {
            if (bAttachedScan)
            {
                _SSWindowInfo.nWndID = 0;
            }
            else
            {
            	_SSWindowInfo.nWndID = 128;
            }
        }
		
		 // Quality 3, 2 and 1 map to 300, 200 and 150 dpi on both axes. Quality 0 leaves
		 // resolution 0, and converSettingsToParams turns on paper-length detection for that same
		 // value.
		 switch (setinfo.getQuality())
        {
	        case 3: 
	        	_SSWindowInfo.nXRes = 300;
	        	_SSWindowInfo.nYRes = 300;
	            break;
	        case 2: 
	        	_SSWindowInfo.nXRes = 200;
	        	_SSWindowInfo.nYRes = 200;
	            break;
	        case 1: 
	        	_SSWindowInfo.nXRes = 150;
	        	_SSWindowInfo.nYRes = 150;
	            break;
	        case 0:
	        	_SSWindowInfo.nXRes = 0;
            	_SSWindowInfo.nYRes = 0;
	            break;
	        default:
	        	result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
				return false;
        }
		 
		 switch (nImgMode)
         {
             case 3:
                 //窗口数据格式
            	 _SSWindowInfo.nDataFormat = 64;
                 //窗口图像组成
            	 _SSWindowInfo.nImageComposition = 0;
                 //输出数据压缩类型
            	 _SSWindowInfo.nImageCompressionType = 3;
                 break;
             case 2:
                 //窗口数据格式
            	 _SSWindowInfo.nDataFormat = 16;
                 //窗口图像组成
            	 _SSWindowInfo.nImageComposition = 2;	
                 //输出数据压缩类型
            	 _SSWindowInfo.nImageCompressionType = 130;
                 break;

             case 1:
            	//窗口数据格式
            	_SSWindowInfo.nDataFormat = 16;
                 //窗口图像组成
            	 _SSWindowInfo.nImageComposition = 5;	
                 //输出数据压缩类型
            	 _SSWindowInfo.nImageCompressionType = 130;
                break; 
                 
             default:
            	 result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
                 MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";SetWindowInfo Over  Err : Failed to check param", false);
 				 return false;
         }

		        //JPEG 压缩参数
             int nJpegParam = 0;
             // Compression 5 down to 1 maps to JPEG argument 9 up to 13, for example 3 gives 11.
             // The value is checked before the mono override below, so an out-of-range compression
             // setting also fails mono windows, even though they end up with 0.
             switch (setinfo.getFileCompression())
             {
                 case 5:
                     nJpegParam = 9;
                     break;
                 case 4:
                     nJpegParam = 10;
                     break;
                 case 3:
                     nJpegParam = 11;
                     break;
                 case 2:
                     nJpegParam = 12;
                     break;
                 case 1:
                     nJpegParam = 13;
                     break;

                 default:
                     result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
                     MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";SetWindowInfo Over  Err : Failed to check param", false);
 				     return false;
             }

             if (3 == nImgMode)
             {
            	 nJpegParam = 0;
             }

             _SSWindowInfo.nCompressionArg = nJpegParam;

            //ix1300 长纸扫描
            if( m_targetDevice != null &&
            	m_targetDevice.getProductName() != null &&
            	(m_targetDevice.getProductName().contains("ix1300")) && (m_nLongPageMode == 1))
    		{
            	// m_nLongPageMode is set in converSettingsToParams before any window is built, so
            	// this check sees the current scan's mode. In long-page mode these sizes replace
            	// the paper-size setting, which is then not checked. Face 3 gets 41208, otherwise
            	// 53208.
            	_SSWindowInfo.nPaperWidth = 10368;
    			if(setinfo.getFaceToRead() == 3)
    			{
    				_SSWindowInfo.nPaperLength = 41208;
    			}
    			else
    			{
    				_SSWindowInfo.nPaperLength = 53208;
    			}
    		}
            else
            {
            	 switch (setinfo.getPaperSize())
                 {
                     case 0:
                    	 // For paper size 0, a device matching none of these names gets no width
                    	 // or length from this method. The checks are substring matches, so no
                    	 // listed name may contain another.
                    	 if( m_targetDevice != null &&
                    	     m_targetDevice.getProductName() != null &&
                    	     m_targetDevice.getProductName().contains("ix500"))
                    	 {
	                    	 _SSWindowInfo.nPaperWidth = 10448;
	                         _SSWindowInfo.nPaperLength = 17828;
                    	 }
                    	 else if( m_targetDevice != null &&
                        	      m_targetDevice.getProductName() != null &&
                        	      m_targetDevice.getProductName().contains("ix100"))
                    	 {
                    		 _SSWindowInfo.nPaperWidth = 10368;
                    		 if(m_targetDevice.isSupportDualScan())
                    		 {
                    			 _SSWindowInfo.nPaperLength = 42307;
                    		 }
                    		 else
                    		 {
                    			 _SSWindowInfo.nPaperLength = 17828;
                    		 }                    		 
                    	 }
                    	 else if( m_targetDevice != null &&
                        	      m_targetDevice.getProductName() != null &&
                        	      (m_targetDevice.getProductName().contains("ix1500") || m_targetDevice.getProductName().contains("ix1600")))
                    	 {
   	                         _SSWindowInfo.nPaperWidth  = 10448;
	                         // Feed setting 2 selects the long lengths, 41415 with face 3 and
	                         // 83840 otherwise.
	                         if(m_nFeedSettings == 2)
	                         {
	                        	 if(setinfo.getFaceToRead() == 3)
	                		     {
	                			     _SSWindowInfo.nPaperLength = 41415;
	                		     }
	                			 else
	                			 {
	                				 _SSWindowInfo.nPaperLength = 83840;
	                			 }    	                                      		 
	                         }
	                         else
	                         {
	                        	 _SSWindowInfo.nPaperLength = 17828;
	                         }
                    	 }
                    	 else if( m_targetDevice != null &&
                        	      m_targetDevice.getProductName() != null &&
                        	      m_targetDevice.getProductName().contains("ix1300"))
                    	 {
   	                         _SSWindowInfo.nPaperWidth  = 10368;
                    		 // This reads the paper handling that converSettingsToParams wrote
                    		 // from the hardware status just before: 1 when neither bHE nor bEXIT
                    		 // is set.
                    		 if(setinfo.getPaperHandling() == 1)
                    		 {
                    			 _SSWindowInfo.nPaperLength = 17232;
                    		 }
                    		 else
                    		 {
                    			 _SSWindowInfo.nPaperLength = 17424;
                    		 }                    		 
                    	 }
                         break;
                     case 164:
                         _SSWindowInfo.nPaperWidth = 9936;
                         _SSWindowInfo.nPaperLength = 14032;
                         break;
                     case 3:
                         _SSWindowInfo.nPaperWidth = 10208;
                         _SSWindowInfo.nPaperLength = 13200;
                         break;
                     case 1:
                         _SSWindowInfo.nPaperWidth = 4736;
                         _SSWindowInfo.nPaperLength = 6992;
                         break;
                     case 2:
                    	  // Width is set only for the listed products; any other device keeps its
                    	  // existing width, while the length is still fixed at 4724.
                    	  if( m_targetDevice != null &&
                         	      m_targetDevice.getProductName() != null &&
                         	      (m_targetDevice.getProductName().contains("ix500") || m_targetDevice.getProductName().contains("ix1500") || m_targetDevice.getProductName().contains("ix1600")))
                    	  {
	                         _SSWindowInfo.nPaperWidth = 10448;
	                      }
                    	  else
                    	  {
                    		  if( m_targetDevice != null &&
                                	  m_targetDevice.getProductName() != null &&
                               	      (m_targetDevice.getProductName().contains("ix100") || m_targetDevice.getProductName().contains("ix1300")))
                    		  {
	                    		  _SSWindowInfo.nPaperWidth = 10368;
                    		  }
                    	  }
                         _SSWindowInfo.nPaperLength = 4724;
                         break;
                     case 166:
                         _SSWindowInfo.nPaperWidth = 4960;
                         _SSWindowInfo.nPaperLength = 6992;
                         break;
                     case 4:
                         _SSWindowInfo.nPaperWidth = 10208;
                         _SSWindowInfo.nPaperLength = 16800;
                         break;
                     case 182:
                         _SSWindowInfo.nPaperWidth = 6048;
                         _SSWindowInfo.nPaperLength = 8600;
                         break;
                     case 181:
                         _SSWindowInfo.nPaperWidth = 8608;
                         _SSWindowInfo.nPaperLength = 12144;
                         break;
                     case 165:
                         _SSWindowInfo.nPaperWidth = 6992;
                         _SSWindowInfo.nPaperLength = 9920;
                         break;

                     default:
                    	 result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
                         MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";SetWindowInfo Over  Err : Failed to check param", false);
     				     return false;
                 }
            }

            // Gamma is 4 normally and 128 when an external app started the scan.
            if (!isExternalAppCallEScan())
            {
            	 _SSWindowInfo.nGAMMA = 4;
            }
            else
            {
            	 _SSWindowInfo.nGAMMA = 128;            	
    		}
            _SSWindowInfo.nBrightness = 0;
            _SSWindowInfo.nContrast = 0;
            _SSWindowInfo.nShadow = 0;
            _SSWindowInfo.nHighlight = 1;
            _SSWindowInfo.bUnSharpMask = true;
            _SSWindowInfo.bsRGB = true;
            // Double resolution and binary density apply only to the mono window; color and gray
            // windows always get 0.
            if (3 == nImgMode)
            {
            	 _SSWindowInfo.nDoubleRes = 1;
            	 _SSWindowInfo.nBinaryDensity = setinfo.getBinaryDensity();		
            }
            else
            {
            	_SSWindowInfo.nDoubleRes = 0;
           	 	_SSWindowInfo.nBinaryDensity = 0;
            }
            _SSWindowInfo.nThreshold = 0;
            _SSWindowInfo.nAutoBinaryMode = 0;
            _SSWindowInfo.bMakeThumbnail = false;
            _SSWindowInfo.nThumbnailComposition = 0;
            _SSWindowInfo.nThumbnailCompressionType =  0;
            _SSWindowInfo.nThumbnailWidth = 0;
            _SSWindowInfo.nThumbnailLength = 0;
            
            MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";SetWindowInfo Over",false);
            return true;
	}
	
	/**
	 * Fills SSPamsx from setinfo and writes face, multifeed and paper handling back into setinfo
	 * along the way. It also updates the long-page and feed fields, which SetWindowInfo and later
	 * calls read. Returns false with result set on a rejected setting.
	 */
	private boolean converSettingsToParams(ScanSnapSettings setinfo,SSScanParams SSPamsx,SSResult result)
	{
		MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";converSettingsToParams Begin",false);
		result.clear();
		if( setinfo == null || SSPamsx == null)
		{
			result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
			MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";converSettingsToParams Over Err : setting is null",false);
			return false;
		}

        CarrySettingControl cSettingControl = CarrySettingControl.getInstance(m_ConManager);
        // External-app calls force ix100 to face 1 with no multifeed, and ix1300 to no multifeed,
        // overriding what the caller passed.
        if (cSettingControl.isExternalAppCall()) {
            MyLog.addLog("SSDevCtl", "Print Carry Setting  Begin ", false);
            MyLog.addLog("SSDevCtl", "ScannerName is " + cSettingControl.getScannerName(), false);
            MyLog.addLog("SSDevCtl", "Scan is " + cSettingControl.getSSCAStartStatus(), false);
            MyLog.addLog("SSDevCtl", "OutMode is " + cSettingControl.getOutMode(), false);
            MyLog.addLog("SSDevCtl", "CallBack is " + cSettingControl.getCallBack(), false);
            MyLog.addLog("SSDevCtl", "Print Carry Setting  Over", false);
            FileManager.getInstance(m_ConManager).printScanSettingsToLog();
            if (m_targetDevice != null && m_targetDevice.getProductName() != null && m_targetDevice.getProductName().contains("ix100")) {
                setinfo.setFaceToRead(1);
                setinfo.setMultiFeed(false);
            } else if (m_targetDevice != null && m_targetDevice.getProductName() != null && m_targetDevice.getProductName().contains("ix1300")) {
                setinfo.setMultiFeed(false);
            }
        }

		SSPamsx.nFileType=16;
		SSPamsx.bHighCompression=false;
		SSPamsx.bMultiPage=false;
		SSPamsx.bNeedPsw=false;
		SSPamsx.bPDFA=false;
		
		//ix1300 特殊处理
        if( m_targetDevice != null &&
        	m_targetDevice.getProductName() != null &&
        	m_targetDevice.getProductName().contains("ix1300"))
		{
        	// m_hardStatus must be set for ix1300 devices because it is dereferenced here. Neither
        	// bHE nor bEXIT gives handling 1, both give handling 2 (face 3 maps to 6, else 4), and
        	// a mix gives handling 0. SetWindowInfo and the feed logic below read the handling
        	// written here.
        	if( (!m_hardStatus.bHE) && (!m_hardStatus.bEXIT))
    		{
        		if(setinfo.getFaceToRead() == 3)
    			{
    				SSPamsx.nPaperHanling = 3;
    			}
    			else
    			{
    				SSPamsx.nPaperHanling = 1;
    			}
        		setinfo.setPaperHandling(1);
    		}
    		else if(m_hardStatus.bHE && m_hardStatus.bEXIT)
    		{
    			if(setinfo.getFaceToRead() == 3)
    			{
    				SSPamsx.nPaperHanling = 6;
    			}
    			else
    			{
    				SSPamsx.nPaperHanling = 4;
    			}
    			setinfo.setPaperHandling(2);
    		}
        	else
        	{
        	    if(setinfo.getFaceToRead() == 3)
    			{
    				SSPamsx.nPaperHanling = 3;
    			}
    			else
    			{
    				SSPamsx.nPaperHanling = 1;
    			}
        		setinfo.setPaperHandling(0);
        	}
        	//m_nLongPageMode  -1 第一次进来 0 短纸 1 长纸
        	if(m_nLongPageMode == -1)
        	{
        		// Only the first call reads the hardware long-page switch. After that the latched
        		// value stays until an external-app call overrides it below.
        		if(m_hardStatus.bST_LGSW)
            	{
            		//long page mode
            		m_nLongPageMode = 1;
            	}
        		else
        		{
        			m_nLongPageMode = 0;
        		}
        	}
        	// An external-app call sets the mode from its own long-paper flag on every call,
        	// ignoring the hardware switch.
        	if (cSettingControl.isExternalAppCall()) {
                if (setinfo.isLongPaperScan())
                    //long page mode
                    m_nLongPageMode = 1;
                else
                    m_nLongPageMode = 0;
            }
        	// Long-page mode cannot be combined with quality 3 (300 dpi). This fails with
        	// errLongPageScan before any window is built.
        	if( (m_nLongPageMode == 1) && (setinfo.getQuality() == 3))
            {
            	result.m_errMethodCall = SSResult.enmCallErr.errLongPageScan;
            	MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";converSettingsToParams Over Err : long page scan err",false);
                return false;
            }
		}
        else
        {
		    if(setinfo.getFaceToRead() == 3)
			{
				SSPamsx.nPaperHanling = 3;
			}
			else
			{
				SSPamsx.nPaperHanling = 1;
			}

        }
        
        //自动尺寸相关设置
        if (0 == setinfo.getPaperSize() || (m_nLongPageMode == 1))
		{
            // Automatic size (paper size 0) and long-page mode both need overscan, automatic
            // length detection and auto size detection. These three checks must stay in step.
            SSPamsx.bOverScan = true;
		}
		else
		{
			SSPamsx.bOverScan = false;
		}
       if (0 == setinfo.getPaperSize() || (m_nLongPageMode == 1))
       {
           SSPamsx.bAutoLenDetect = true;
       }
       else
       {
           SSPamsx.bAutoLenDetect = false;
       }
        
        // Paper size 2 marks a name card; SetWindowInfo gives it the fixed length 4724.
        if (2 == setinfo.getPaperSize())
        {
            SSPamsx.bNameCard = true;
        }
        else
        {
            SSPamsx.bNameCard = false;
        }
        //多张进纸设置
        SSPamsx.bMutiFeedDetectByDevice = false;
        if( m_targetDevice != null &&
      	     m_targetDevice.getProductName() != null &&
      	    (m_targetDevice.getProductName().contains("ix500") || m_targetDevice.getProductName().contains("ix1500") || m_targetDevice.getProductName().contains("ix1600")))
      	{
        	// Stopping on multifeed and ultrasonic detection are both off when feed setting 2 is
        	// selected, even if multifeed is enabled.
        	if((m_bMultiFeed == true) && (m_nFeedSettings != 2))
            {
            	SSPamsx.bStopScanWhenMultiFeed = true;
            }
            else
            {
            	SSPamsx.bStopScanWhenMultiFeed = false;
            }
      	}
        else if( m_targetDevice != null &&
		     	 m_targetDevice.getProductName() != null &&
		    	 m_targetDevice.getProductName().contains("ix100"))
        {
        	    if(m_nFeedSettings  == 1)
        	    {
        	    	SSPamsx.bContinueScan = true;
        	    }
        	    else
        	    {
        	    	SSPamsx.bContinueScan = false;
        	    }
            	
        }
        else if( m_targetDevice != null &&
   			 	 m_targetDevice.getProductName() != null &&
   			 	 m_targetDevice.getProductName().contains("ix1300"))
	    {
        	// With paper handling 0 neither branch runs, so bContinueScan is not set here.
        	if(setinfo.getPaperHandling() == 1)
        	{
	        		if(m_nUTurnFeedSettings  == 1)
		        	{
	        			SSPamsx.bContinueScan = true;
	        			
	        			// m_nIX1300FeedSettings latches on the first ix1300 call. m_nFeedSettings
	        			// is copied from the U-turn or return feed setting only once, while
	        			// bContinueScan follows the current setting on every call.
	        			if(m_nIX1300FeedSettings == -1)
	        			{
		        			m_nIX1300FeedSettings = 1;
		        			m_nFeedSettings = 1;
	        			}            	    	
		        	}
		        	else
		        	{
		        		SSPamsx.bContinueScan = false;
		        		
		        		if(m_nIX1300FeedSettings == -1)
	        			{
		        			m_nIX1300FeedSettings = 0;
		        			m_nFeedSettings = 0;
	        			}
		        	}
        	}
        	else if(setinfo.getPaperHandling() == 2)
        	{
        		if(m_nReTurnFeedSettings  == 1)
	        	{
        			SSPamsx.bContinueScan = true;
        			
        			if(m_nIX1300FeedSettings == -1)
        			{
	        			m_nIX1300FeedSettings = 1;
	        			m_nFeedSettings = 1;
        			}            	    	
	        	}
	        	else
	        	{
	        		SSPamsx.bContinueScan = false;
	        		
	        		if(m_nIX1300FeedSettings == -1)
        			{
	        			m_nIX1300FeedSettings = 0;
	        			m_nFeedSettings = 0;
        			}
	        	}        	    		
        	}
	    }
        
             
        //连续进纸设置
        if( m_targetDevice != null &&
      	     m_targetDevice.getProductName() != null &&
      	    (m_targetDevice.getProductName().contains("ix1500") || m_targetDevice.getProductName().contains("ix1600")))
      	{
        	                // Continuous mode is on only for feed setting 1; setting 2 leaves it
        	                // off.
        	                if(m_nFeedSettings  == 1)
        		            {
                        	  SSPamsx.bCONTIUOUS_MODE = true;    
        		            }
                        	else
                        	{
                        	  SSPamsx.bCONTIUOUS_MODE = false;  
                        	}
         }
        //ix1300 transfer mode
        if( m_targetDevice != null &&
        	     m_targetDevice.getProductName() != null &&
        	    (m_targetDevice.getProductName().contains("ix1300")))
        	{
            // Transfer mode follows long-page mode on ix1300.
            if(m_nLongPageMode == 1)
		    {
            	  SSPamsx.bTRANSFER_MODE = true; 
		    }
        	else
        	{
        		SSPamsx.bTRANSFER_MODE = false; 
        	}
        	}
        

        SSPamsx.bMutiFeedUsePaperLenChk = false;
        //使用超声波传感器检测
        if( m_targetDevice != null &&
           	m_targetDevice.getProductName() != null &&
          	(m_targetDevice.getProductName().contains("ix500") || m_targetDevice.getProductName().contains("ix1500") || m_targetDevice.getProductName().contains("ix1600")))
        {
                if((m_bMultiFeed == true) && (m_nFeedSettings != 2))
                {
                	SSPamsx.bMutiFeedUseSupersonic = true;
                }
                else
                {
                	SSPamsx.bMutiFeedUseSupersonic = false;
                }
        }
        if (0 == setinfo.getPaperSize() || (m_nLongPageMode == 1))
        {
            SSPamsx.nAutoSizeDetect = 1;           
        }
        else
        {
            SSPamsx.nAutoSizeDetect = 0;
        }

        //颜色检测设置
        SSPamsx.bAutoColorDetectByDevice = false;
        SSPamsx.bColorDetectMono = false;

        // Color mode 0 enables both color and gray detection, giving two windows; 1, 2 and 3 give
        // one each. Any other value is rejected.
        switch (setinfo.getColorMode())
        {
            case 1:
                SSPamsx.bAutoColorDetect = false;
                SSPamsx.bColorDetectColor = true;
                SSPamsx.bColorDetectGray = false;
                SSPamsx.bColorDetectMono = false;
                break;
            case 3:
                SSPamsx.bAutoColorDetect = false;
                SSPamsx.bColorDetectColor = false;
                SSPamsx.bColorDetectGray = false;
                SSPamsx.bColorDetectMono = true;
                break;
            case 2:
                SSPamsx.bAutoColorDetect = false;
                SSPamsx.bColorDetectColor = false;
                SSPamsx.bColorDetectGray = true;
                SSPamsx.bColorDetectMono = false;
                break;
            case 0:
                SSPamsx.bAutoColorDetect = true;
                SSPamsx.bColorDetectColor = true;
                SSPamsx.bColorDetectGray = true;
                SSPamsx.bColorDetectMono = false;
                break;
            default:
            	result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
            	MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";converSettingsToParams Over Err : result.m_errMethodCall = enmCallErr.errParamCheckFailed",false);
                return false;
        }
        SSPamsx.bDelWhitePage = setinfo.isDelWhitePage();
        //纸张长度检测
        if (setinfo.getQuality() == 0)
        {
            SSPamsx.bPaperLengthDection = true;
        }
        else
        {
        	SSPamsx.bPaperLengthDection = false;
        }
        
        if (setinfo.isBleedThroughReduction())
            SSPamsx.bBleedThroughReduction = true;
        else
            SSPamsx.bBleedThroughReduction = false;

        int nWndCnt = 0;
        boolean MODE_MONO = false;
        boolean MODE_COLOR = false;
        boolean MODE_GRAY = false;
        //根据颜色模式计算窗口数
        if( SSPamsx.nPaperHanling == 3)
        {
            // One window is counted per enabled detection flag, for example 2 for color mode 0,
            // and the array below is sized to exactly that count.
            if (SSPamsx.bColorDetectMono)   { MODE_MONO = true; }
            if (SSPamsx.bColorDetectColor)  { MODE_COLOR = true; }
            if (SSPamsx.bColorDetectGray)   { MODE_GRAY = true; }
            if (SSPamsx.bColorDetectMono)   { nWndCnt = nWndCnt + 1; }
            if (SSPamsx.bColorDetectColor)  { nWndCnt = nWndCnt + 1; }
            if (SSPamsx.bColorDetectGray)   { nWndCnt = nWndCnt + 1; }
        }
        else
        {
            if (SSPamsx.bColorDetectMono)   { MODE_MONO = true; }
            if (SSPamsx.bColorDetectColor)  { MODE_COLOR = true; }
            if (SSPamsx.bColorDetectGray)   { MODE_GRAY = true; }
        	if (SSPamsx.bColorDetectMono)   { nWndCnt = nWndCnt + 1; }
        	if (SSPamsx.bColorDetectColor)  { nWndCnt = nWndCnt + 1; }
            if (SSPamsx.bColorDetectGray)   { nWndCnt = nWndCnt + 1; }
        }

        int nWindCntIndex = 0;
        SSPamsx.wndDescBlks = new SSWindowInfo[nWndCnt] ;
        // Windows are filled in the fixed order mono, color, gray, each with its own image mode. A
        // failing window returns false at once and leaves later slots null.
        if (MODE_MONO)
        {
            SSPamsx.wndDescBlks[nWindCntIndex] = new SSWindowInfo();

            if(! SetWindowInfo(setinfo, SSPamsx.wndDescBlks[nWindCntIndex], true, 3,result))
            {
            	return false;
            }
            nWindCntIndex = nWindCntIndex + 1;
        }
        if (MODE_COLOR)
        {
        	SSPamsx.wndDescBlks[nWindCntIndex] = new SSWindowInfo();
            
        	if(! SetWindowInfo(setinfo, SSPamsx.wndDescBlks[nWindCntIndex], true, 1,result))
        	{
        		return false;
        	}
            nWindCntIndex = nWindCntIndex + 1;          
        }
        if (MODE_GRAY)
        {
        	SSPamsx.wndDescBlks[nWindCntIndex] = new SSWindowInfo();
            if (!SetWindowInfo(setinfo, SSPamsx.wndDescBlks[nWindCntIndex], true, 2,result))
            {
            	return false;
            }
            
        }
        
        MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";converSettingsToParams Over",false);
        return true;
	}
	
}
