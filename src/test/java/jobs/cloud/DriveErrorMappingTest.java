package jobs.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.belnonex.pfu.cloudapi.CloudException;
import com.belnonex.pfu.cloudapi.CloudException.CloudError;
import com.belnonex.pfu.cloudapi.googledrive.ExceptionConverter;
import org.junit.Test;

/** How Drive's HTTP status codes become the app's cloud errors (and so its messages). */
public class DriveErrorMappingTest {

    private static CloudError map(int status) {
        try {
            ExceptionConverter.convert(status, new Exception("HTTP " + status));
            fail("no exception for " + status);
            return null;
        } catch (CloudException e) {
            return e.getErrorCode();
        }
    }

    @Test
    public void statusCodesMapToCloudErrors() {
        for (int busy : new int[] {403, 409, 500, 503}) assertEquals("" + busy, CloudError.SERVER_BUSY, map(busy));
        for (int gone : new int[] {404, 410}) assertEquals("" + gone, CloudError.CLOUD_DATA_NOT_EXIST, map(gone));
        for (int read : new int[] {408, 502, 504}) assertEquals("" + read, CloudError.CLOUD_DATA_READ_ERROR, map(read));
        // a rejected token (after the client could not renew it) and anything else: internal error
        assertEquals(CloudError.INTERNAL_ERROR, map(401));
        assertEquals(CloudError.INTERNAL_ERROR, map(400));
    }
}
