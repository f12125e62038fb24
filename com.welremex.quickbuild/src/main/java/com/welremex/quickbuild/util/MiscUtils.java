package com.welremex.quickbuild.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.setting.system.EmailSetting;

public class MiscUtils {

	private static final Logger logger = LoggerFactory.getLogger(MiscUtils.class);
	
	/**
	 * Create an initialized Ant project for running Ant tasks directly. Messages of the tasks go 
	 * to the logger of this class.
	 */
	public static Project createAntProject() {
		return createAntProject(logger);
	}
	
	/**
	 * Create an initialized Ant project for running Ant tasks directly. Messages of the tasks go 
	 * to specified logger, with Ant's message priority mapped to the log level.
	 */
	public static Project createAntProject(final Logger logger) {
		Project project = new Project();
		project.init();
		project.addBuildListener(new BuildListener() {

			@Override
			public void buildStarted(BuildEvent event) {
			}

			@Override
			public void buildFinished(BuildEvent event) {
			}

			@Override
			public void targetStarted(BuildEvent event) {
			}

			@Override
			public void targetFinished(BuildEvent event) {
			}

			@Override
			public void taskStarted(BuildEvent event) {
			}

			@Override
			public void taskFinished(BuildEvent event) {
			}

			@Override
			public void messageLogged(BuildEvent event) {
				String message = event.getMessage();
				switch (event.getPriority()) {
				case Project.MSG_ERR:
					logger.error(message);
					break;
				case Project.MSG_WARN:
					logger.warn(message);
					break;
				case Project.MSG_INFO:
					logger.info(message);
					break;
				default:
					logger.debug(message);
				}
			}
			
		});
		return project;
	}
	
	private static InternetAddress[] parseAddresses(String addressList) throws MessagingException {
		List<InternetAddress> addresses = new ArrayList<>();
		if (addressList != null) {
			for (String each: StringUtils.split(addressList, ",")) {
				if (StringUtils.isNotBlank(each))
					addresses.add(new InternetAddress(each.trim(), true));
			}
		}
		return addresses.toArray(new InternetAddress[addresses.size()]);
	}
	
	/**
	 * Send a mail through the SMTP server of specified email setting.
	 * 
	 * @param toList
	 * 			comma separated addresses to send to, may be <tt>null</tt>
	 * @param ccList
	 * 			comma separated addresses to copy to, may be <tt>null</tt>
	 * @param attachments
	 * 			files to attach, may be <tt>null</tt> or empty
	 * @param contentType
	 * 			mime type of the body, for instance "text/html" or "text/plain"
	 */
	public static void sendMail(String toList, String ccList, String subject, String body, 
			Collection<File> attachments, EmailSetting emailSetting, String contentType) {
		Properties props = new Properties();
		props.setProperty("mail.smtp.host", emailSetting.getSmtpHost());
		props.setProperty("mail.smtp.port", String.valueOf(emailSetting.getSmtpPort()));
		if (emailSetting.isSmtpOverSSL())
			props.setProperty("mail.smtp.ssl.enable", "true");
		
		Authenticator authenticator = null;
		final String user = emailSetting.getSmtpUser();
		if (StringUtils.isNotBlank(user)) {
			props.setProperty("mail.smtp.auth", "true");
			final String password = emailSetting.getSmtpPassword();
			authenticator = new Authenticator() {

				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(user, password);
				}
				
			};
		}
		
		Session session = Session.getInstance(props, authenticator);
		try {
			MimeMessage message = new MimeMessage(session);
			if (StringUtils.isNotBlank(emailSetting.getSenderAddress()))
				message.setFrom(new InternetAddress(emailSetting.getSenderAddress().trim()));
			else if (StringUtils.isNotBlank(user))
				message.setFrom(new InternetAddress(user.trim()));
			else
				message.setFrom();
			message.setRecipients(Message.RecipientType.TO, parseAddresses(toList));
			message.setRecipients(Message.RecipientType.CC, parseAddresses(ccList));
			message.setSubject(subject, "UTF-8");
			message.setSentDate(new Date());
			
			String bodyContentType = contentType + "; charset=UTF-8";
			if (attachments != null && !attachments.isEmpty()) {
				MimeMultipart multipart = new MimeMultipart();
				MimeBodyPart bodyPart = new MimeBodyPart();
				bodyPart.setContent(body, bodyContentType);
				multipart.addBodyPart(bodyPart);
				for (File attachment: attachments) {
					MimeBodyPart attachmentPart = new MimeBodyPart();
					attachmentPart.attachFile(attachment);
					multipart.addBodyPart(attachmentPart);
				}
				message.setContent(multipart);
			} else {
				message.setContent(body, bodyContentType);
			}
			
			Transport.send(message);
		} catch (MessagingException | IOException e) {
			throw new QuickbuildException("Error sending mail (subject: " + subject + ")", e);
		}
	}
	
}
