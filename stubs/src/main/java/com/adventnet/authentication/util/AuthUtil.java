// Stands in for the host authentication layer's AuthUtil: the signed-in user of the current request.
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;

import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AuthUtil
{
	private static Logger logger = Logger.getLogger(AuthUtil.class.getName());

	private static final ThreadLocal<Credential> CREDENTIAL = new ThreadLocal<Credential>();

	/**
	 * The signed-in user of the request this thread serves; null when there is none.
	 */
	public static Credential getUserCredential()
	{
		return CREDENTIAL.get();
	}

	/**
	 * Set by the sign-in filter for each request; null clears it.
	 */
	public static void setUserCredential(Credential credential)
	{
		if (credential == null)
		{
			CREDENTIAL.remove();
		}
		else
		{
			CREDENTIAL.set(credential);
		}
	}

	public static String getLocalHostName()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (Exception e)
		{
			logger.log(Level.FINE, e.getMessage(), e);
			return "localhost";
		}
	}
}
