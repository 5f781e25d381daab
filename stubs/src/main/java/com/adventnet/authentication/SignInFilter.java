// Stands in for the host's sign-in filter: for each signed-in request it sets the current user
// (AuthUtil), the theme folder (request attribute THEME_DIR) and the host's SSO session
// (AaaAccSession/AaaAccHttpSession, cookie JSESSIONID_SSO) that the gateway proxy looks up. For a
// multipart/form-data request it writes each uploaded file to a temporary file and hands the list
// to the module as the request attribute MULTIPART_FORM_REQUEST.
package com.adventnet.authentication;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.client.themes.web.ThemesAPI;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.PassTrixFilter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Principal;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

public class SignInFilter implements Filter
{
	private static Logger logger = Logger.getLogger(SignInFilter.class.getName());

	private static final String SSO_COOKIE = "JSESSIONID_SSO";

	private static final SecureRandom RANDOM = new SecureRandom();

	private static final String MULTIPART_CONFIG = "org.eclipse.jetty.multipartConfig";

	private static final String MULTIPART_FORM_REQUEST = "MULTIPART_FORM_REQUEST";

	public void init(FilterConfig config)
	{
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException
	{
		HttpServletRequest request = (HttpServletRequest) req;
		Principal principal = request.getUserPrincipal();
		ArrayList<UploadedFileItem> files = null;
		try
		{
			String contentType = request.getContentType();
			if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data"))
			{
				files = getUploadedFiles(request);
				request.setAttribute(MULTIPART_FORM_REQUEST, files);
			}
			if (principal instanceof Credential)
			{
				Credential credential = (Credential) principal;
				AuthUtil.setUserCredential(credential);
				request.setAttribute("THEME_DIR", ThemesAPI.getThemeDirForRequest(request));
				PassTrixFilter.sessionIDSSOFromCookie.set(getSSOSession(request, (HttpServletResponse) res, credential));
			}
			chain.doFilter(req, res);
		}
		finally
		{
			AuthUtil.setUserCredential(null);
			PassTrixFilter.sessionIDSSOFromCookie.remove();
			for (int i = 0; files != null && i < files.size(); i++)
			{
				files.get(i).getUploadedFile().delete();
			}
		}
	}

	/**
	 * Each file part of the multipart body, copied to a temporary file (deleted when the request ends).
	 */
	private static ArrayList<UploadedFileItem> getUploadedFiles(HttpServletRequest request) throws IOException, ServletException
	{
		if (request.getAttribute(MULTIPART_CONFIG) == null)
		{
			request.setAttribute(MULTIPART_CONFIG, new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
		}
		ArrayList<UploadedFileItem> files = new ArrayList<UploadedFileItem>();
		for (Part part : request.getParts())
		{
			if (part.getSubmittedFileName() == null)
			{
				continue;
			}
			File file = File.createTempFile("upload", ".tmp");
			files.add(new UploadedFileItem(file));
			try (InputStream in = part.getInputStream())
			{
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return files;
	}

	public void destroy()
	{
	}

	/**
	 * Returns the request's SSO id when it names an active session of this user's account;
	 * otherwise opens a new session and sets its cookie.
	 */
	private static String getSSOSession(HttpServletRequest request, HttpServletResponse response, Credential credential)
	{
		if (credential.getAccountId() == null)
		{
			logger.log(Level.WARNING, "No AaaAccount row for " + credential.getLoginName() + ", no SSO session");
			return null;
		}
		String ssoId = null;
		if (request.getCookies() != null)
		{
			for (Cookie cookie : request.getCookies())
			{
				if (SSO_COOKIE.equals(cookie.getName()))
				{
					ssoId = cookie.getValue();
				}
			}
		}
		try
		{
			if (ssoId != null && PersistenceHandler.queryValue("SELECT AaaAccHttpSession.SESSION_ID FROM AaaAccHttpSession"
					+ " INNER JOIN AaaAccSession ON AaaAccSession.SESSION_ID = AaaAccHttpSession.SESSION_ID"
					+ " WHERE AaaAccHttpSession.SSO_ID = ? AND AaaAccSession.ACCOUNT_ID = ? AND AaaAccSession.STATUS = ?",
					ssoId, credential.getAccountId(), "ACTIVE") != null)
			{
				return ssoId;
			}
			long sessionId = PersistenceHandler.insert("INSERT INTO AaaAccSession (ACCOUNT_ID, USER_HOST, OPENTIME, STATUS) VALUES (?, ?, ?, ?)",
					credential.getAccountId(), credential.getHostName(), new Timestamp(System.currentTimeMillis()), "ACTIVE");
			byte[] bytes = new byte[16];
			RANDOM.nextBytes(bytes);
			StringBuilder newId = new StringBuilder();
			for (byte b : bytes)
			{
				newId.append(String.format("%02X", b));
			}
			if (PersistenceHandler.execute("INSERT INTO AaaAccHttpSession (SESSION_ID, SSO_ID) VALUES (?, ?)", sessionId, newId.toString()) == 0)
			{
				return null;
			}
			Cookie cookie = new Cookie(SSO_COOKIE, newId.toString());
			cookie.setPath("/");
			cookie.setHttpOnly(true);
			response.addCookie(cookie);
			return newId.toString();
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, e.getMessage(), e);
			return null;
		}
	}
}
