/*
 * Timer task that loads the product license file from the conf directory under the xpush.home
 * system property, checks the shared License instance for time validity and product name, and
 * warns when fewer than 30 days remain. Both static checks throw InvalidLicenseException on
 * failure. run turns any such failure into a logged error followed by System.exit(-1). Both static
 * methods are synchronized on the class, so a load and a check from different threads never
 * interleave.
 */
package com.talrifen.xpush.server;

import com.talrifen.xapi.license.InvalidLicenseException;
import com.talrifen.xapi.license.License;
import com.talrifen.xpush.service.publish.MiPlatformPublisherService;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseTask extends TimerTask
{
	private Logger logger = LoggerFactory.getLogger(getClass());
	private boolean isLoad = false;
	MiPlatformPublisherService publisher;
	
	private static String LICENSE_FILENAME = new String("X-PUSH_Server_License.xml");
	
	public synchronized static void loadLicense() throws InvalidLicenseException {
		// The path is xpush.home, then conf, then the file name, joined with the platform file
		// separator.
		String licenseFile = System.getProperty( "xpush.home" ) + System.getProperty( "file.separator" ) + "conf" + System.getProperty( "file.separator" ) + LICENSE_FILENAME;
		License license = null;
		InputStream in = null;
		try
		{
			in = new FileInputStream(licenseFile);
			license = License.load(0, in);
		} catch (IOException e) {
			// Any read failure, including a missing file, is reported as an invalid license with
			// code 0 and the cause attached.
			throw new InvalidLicenseException(0, e);
		} finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
		// Putting the constant first in equals means a null product name fails the check instead
		// of throwing.
		if (  license == null || !"X-PUSH".equals(license.getProductName()) )
			throw new InvalidLicenseException(0);
	}
	
	public synchronized static void checkLicense() throws InvalidLicenseException {
		License license = License.getInstance();
		if (  license == null 
				|| !license.isValidTime()
				|| !"X-PUSH".equals(license.getProductName()) ) 
			throw new InvalidLicenseException(0);
	}
	
	public LicenseTask(MiPlatformPublisherService publisher) throws InvalidLicenseException
	{
		this.publisher = publisher;
	}
	
	@Override
	public void run()
	{
		
		try
		{
			// On every run the file is read again and its product name verified, and then the
			// shared instance is checked for time validity as well.
			loadLicense();
			checkLicense();
			License license = License.getInstance();
			long remains = license.getExpireTime() - System.currentTimeMillis();
			// warn when less than 30 days remain
			if( remains > 0 && remains < 2592000000L )
			{
				// Example: remains of 864000000 ms gives 864000000/1000/60/60/24 = 10 days.
				// Integer division drops fractions, so 1.9 days logs as 1.
				logger.warn( "The license is " + remains / 1000 /60 /60 / 24 + " days left.");
			}
			
		}
		catch (InvalidLicenseException e)
		{
			logger.error("Invalid license",e);
			// This exits the whole JVM with status -1, which stops the server and not just this
			// timer.
			System.exit(-1);
		}
		
	}


}
