/*
 * Runs a Swing setup tool that edits conf/node.properties under the install directory. main reads
 * the stored keys and picks one of three dialogs from which keys are present: no serverUrl means a
 * server, a token without a colon means a build agent, and anything else means a user agent. Each
 * dialog is prefilled with the stored values and loops until its input passes validation or the
 * user cancels. It then writes a fresh node.properties, with passwords encrypted through
 * BootstrapUtils.encrypt, and exits the JVM. main decrypts the stored passwords first, so the
 * fields show plain text that is encrypted again on save.
 */
package com.welremex.quickbuild.bootstrap;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Has no instance state; every member is static and shares only Bootstrap's static fields, which
 * main sets before any dialog opens.
 */
public class Config {

	/**
	 * Loads the node settings, turns blank values into null, and sends control to exactly one of
	 * configServer, configBuildAgent or configUserAgent. None of those returns normally, because
	 * each ends with System.exit.
	 */
	public static void main(String args[]) throws IOException {
		// The node.properties read below and every later save resolve against
		// Bootstrap.installDir, so it has to be set before anything else.
		Bootstrap.installDir = Bootstrap.findInstallDir();
		
		// Reads "docroot" from the release properties file in the asset directory and stores it on
		// Bootstrap.
		Properties props = BootstrapUtils.loadProps(new File(Bootstrap.getAssetDir(), "release"));
		Bootstrap.docroot = props.getProperty("docroot");

		// The values read here only prefill the dialogs; none of the dialogs writes this
		// Properties object back.
		Properties nodeProps = BootstrapUtils.loadProps(new File(Bootstrap.installDir, "conf/node.properties"));
		String serverUrl = nodeProps.getProperty("serverUrl");
		// A key written as "serverUrl=" comes back as an empty string, and isBlank turns it into
		// null. Later checks only test for null, so an empty value is treated the same as a
		// missing key.
		if (StringUtils.isBlank(serverUrl))
			serverUrl = null;
		
		String ip = nodeProps.getProperty("ip");
		if (StringUtils.isBlank(ip))
			ip = null;

		String bindAddress = nodeProps.getProperty("bindAddress");
		if (StringUtils.isBlank(bindAddress))
			bindAddress = null;
		
		// Whether port or sslPort is null decides the checkbox states later. A stored "port=8810"
		// with no sslPort gives an agent dialog with SSL off, or a server dialog with only http
		// ticked.
		String port = nodeProps.getProperty("port");
		if (StringUtils.isBlank(port))
			port = null;
		
		String sslPort = nodeProps.getProperty("sslPort");
		if (StringUtils.isBlank(sslPort))
			sslPort = null;
		
		String keystore = nodeProps.getProperty("keystore");
		if (StringUtils.isBlank(keystore))
			keystore = null;
		
		String keystorePassword = nodeProps.getProperty("keystorePassword");
		// The file holds encrypted passwords. Decrypting here lets the password fields show the
		// real text, and each dialog encrypts it again when it saves.
		if (StringUtils.isBlank(keystorePassword))
			keystorePassword = null;
		else
			keystorePassword = BootstrapUtils.decrypt(keystorePassword);
		
		String privateKeyPassword = nodeProps.getProperty("privateKeyPassword");
		if (StringUtils.isBlank(privateKeyPassword))
			privateKeyPassword = null;
		else
			privateKeyPassword = BootstrapUtils.decrypt(privateKeyPassword);
		
		// Without a server URL the node is configured as the server itself. With one, the token
		// decides between the two agent dialogs.
		if (serverUrl == null) {
			configServer(bindAddress, port, sslPort, keystore, keystorePassword, privateKeyPassword);
		} else {
			// A stored token without ':' selects the build agent dialog. A token of the form
			// name:encryptedPassword selects the user agent dialog with those credentials filled
			// in.
			String token = nodeProps.getProperty("token");
			if (token != null) {
				if (token.indexOf(':') == -1) {
					// The plain port wins when it is present, and the agent then starts with SSL
					// unticked. Otherwise sslPort is passed with SSL ticked. If both are null, the
					// port field starts empty and SSL is ticked.
					if (port != null)
						configBuildAgent(bindAddress, ip, serverUrl, port, false, keystore, keystorePassword, privateKeyPassword);
					else
						configBuildAgent(bindAddress, ip, serverUrl, sslPort, true, keystore, keystorePassword, privateKeyPassword);
				} else {
					// substringBefore and substringAfter split at the first ':'. A token "ci:Q1:x"
					// gives user "ci" and decrypts "Q1:x" as the password, so colons inside the
					// encrypted part stay intact. configUserAgent rejects user names that contain
					// ':' so this split stays unambiguous.
					if (port != null)
						configUserAgent(bindAddress, ip, serverUrl, port, StringUtils.substringBefore(token, ":"), BootstrapUtils.decrypt(StringUtils.substringAfter(token, ":")), false, keystore, keystorePassword, privateKeyPassword);
					else
						configUserAgent(bindAddress, ip, serverUrl, sslPort, StringUtils.substringBefore(token, ":"), BootstrapUtils.decrypt(StringUtils.substringAfter(token, ":")), true, keystore, keystorePassword, privateKeyPassword);
				}
			} else {
				// With a server URL but no token, the user agent dialog opens with empty
				// credentials, which its validation then forces the user to fill in.
				if (port != null)
					configUserAgent(bindAddress, ip, serverUrl, port, "", "", false, keystore, keystorePassword, privateKeyPassword);
				else
					configUserAgent(bindAddress, ip, serverUrl, sslPort, "", "", true, keystore, keystorePassword, privateKeyPassword);
			}
		}
	}
	
	/**
	 * Builds the server dialog. It has http and https sections, each switched on by its own
	 * checkbox, and the keystore and password fields belong to the https section. The initial
	 * enabled states come from whether port and sslPort are null, and listeners keep them in step
	 * with the checkboxes afterwards.
	 */
	private static void configServer(String bindAddress, String port, String sslPort, String keystore, 
			String keystorePassword, String privateKeyPassword) {
		// True while the last OK press failed a check; the loop below repeats while it is true.
		boolean inError;
		final JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

		JLabel bindAddressLabel = new JLabel("Specify listening address of the server. Leave empty to listen on all addresses");
		panel.add(bindAddressLabel);

		JTextField bindAddressField = new JTextField(bindAddress);
		panel.add(bindAddressField);
		
		panel.add(Box.createRigidArea(new Dimension(0, 5)));
		
		final JCheckBox httpCheck = new JCheckBox("Enable Http Access");
		panel.add(httpCheck);
		// Http access starts ticked only when a port was stored. The label and field below start
		// enabled or disabled to match.
		httpCheck.setSelected(port!=null);
		
		panel.add(Box.createRigidArea(new Dimension(0, 5)));
		
		final JLabel portLabel = new JLabel("Specify http port of the server");
		panel.add(portLabel);
		portLabel.setEnabled(port!=null);

		final JTextField portField = new JTextField(port);
		panel.add(portField);

		panel.add(Box.createRigidArea(new Dimension(0, 5)));

		portField.setEnabled(port!=null);
		
		// Disabling the port field only greys it out and keeps its text. The save step decides
		// from the checkbox, not the field state, whether to write the port.
		httpCheck.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				portLabel.setEnabled(httpCheck.isSelected());
				portField.setEnabled(httpCheck.isSelected());
			}
		});
		
		final JCheckBox httpsCheck = new JCheckBox("Enable Https Access");
		panel.add(httpsCheck);
		httpsCheck.setSelected(sslPort!=null);

		panel.add(Box.createRigidArea(new Dimension(0, 5)));
		
		final JLabel sslPortLabel = new JLabel("Specify https port of the server");
		panel.add(sslPortLabel);
		sslPortLabel.setEnabled(sslPort!=null);

		final JTextField sslPortField = new JTextField(sslPort);
		panel.add(sslPortField);
		
		panel.add(Box.createRigidArea(new Dimension(0, 5)));
		
		sslPortField.setEnabled(sslPort!=null);
		
		final JLabel keystoreLabel = new JLabel("Specify path to the key store");
		panel.add(keystoreLabel);
		
		final JTextField keystoreField = new JTextField(keystore);
		panel.add(keystoreField);
		
		panel.add(Box.createRigidArea(new Dimension(0, 5)));
		
		// The keystore, keystore password and private key password belong to https. They start
		// enabled only when an sslPort was stored, and the listener below toggles them together
		// with the https port.
		keystoreField.setEnabled(sslPort!=null);
		keystoreLabel.setEnabled(sslPort!=null);

		final JLabel keystorePasswordLabel = new JLabel("Specify password of key store");
		panel.add(keystorePasswordLabel);
		
		final JPasswordField keystorePasswordField = new JPasswordField(keystorePassword);
		panel.add(keystorePasswordField);
		
		panel.add(Box.createRigidArea(new Dimension(0, 5)));
		
		keystorePasswordField.setEnabled(sslPort!=null);
		keystorePasswordLabel.setEnabled(sslPort!=null);
		
		final JLabel privateKeyPasswordLabel = new JLabel("Specify password of private key");
		panel.add(privateKeyPasswordLabel);
		
		final JPasswordField privateKeyPasswordField = new JPasswordField(privateKeyPassword);
		panel.add(privateKeyPasswordField);
		
		panel.add(Box.createRigidArea(new Dimension(0, 5)));
		
		privateKeyPasswordField.setEnabled(sslPort!=null);
		privateKeyPasswordLabel.setEnabled(sslPort!=null);

		httpsCheck.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				sslPortLabel.setEnabled(httpsCheck.isSelected());
				sslPortField.setEnabled(httpsCheck.isSelected());
				keystoreField.setEnabled(httpsCheck.isSelected());
				keystorePasswordField.setEnabled(httpsCheck.isSelected());
				privateKeyPasswordField.setEnabled(httpsCheck.isSelected());
				
				keystoreLabel.setEnabled(httpsCheck.isSelected());
				keystorePasswordLabel.setEnabled(httpsCheck.isSelected());
				privateKeyPasswordLabel.setEnabled(httpsCheck.isSelected());
			}
		});
		
		// The same panel is shown again on each pass, so the values the user typed survive an
		// error message and can be corrected in place.
		do {
			int option = JOptionPane.showConfirmDialog(null, panel, "Config", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
			// Cancel, or closing the dialog, ends the process without writing anything.
			if (option != JOptionPane.OK_OPTION)
				System.exit(0);
			
			inError = false;
			
			if (!inError) {
				// At least one access method must stay enabled, so unticking both checkboxes is
				// rejected before any port is looked at.
				if (!httpCheck.isSelected() && !httpsCheck.isSelected()) {
					JOptionPane.showMessageDialog(null, 
							"Either http access, or https access, or both should be enabled.", "Error", JOptionPane.ERROR_MESSAGE);
					inError = true;
				} 
			} 

			if (!inError) {
				if (httpCheck.isSelected()) {
					if (StringUtils.isBlank(portField.getText())) {
						JOptionPane.showMessageDialog(null, 
								"Http port should be specified if http access is enabled.", "Error", JOptionPane.ERROR_MESSAGE);
						inError = true;
					} else if (!NumberUtils.isDigits(portField.getText())) {
						JOptionPane.showMessageDialog(null, 
								"Http port should be an integer.", "Error", JOptionPane.ERROR_MESSAGE);
						inError = true;
					}
				}
			} 
			
			if (!inError) {
				if (httpsCheck.isSelected()) {
					if (StringUtils.isBlank(sslPortField.getText())) {
						JOptionPane.showMessageDialog(null, 
								"Https port should be specified if https access is enabled.", "Error", JOptionPane.ERROR_MESSAGE);
						inError = true;
					} else if (!NumberUtils.isDigits(sslPortField.getText())) {
						JOptionPane.showMessageDialog(null, 
								"Https port should be an integer.", "Error", JOptionPane.ERROR_MESSAGE);
						inError = true;
					} else if (StringUtils.isBlank(keystoreField.getText())) { 
						JOptionPane.showMessageDialog(null, 
								"Key store should be specified if https access is enabled.", "Error", JOptionPane.ERROR_MESSAGE);
						inError = true;
					} else if (StringUtils.isBlank(new String(keystorePasswordField.getPassword()))) { 
						JOptionPane.showMessageDialog(null, 
								"Key store password should be specified if https access is enabled.", "Error", JOptionPane.ERROR_MESSAGE);
						inError = true;
					} else if (StringUtils.isBlank(new String(privateKeyPasswordField.getPassword()))) { 
						JOptionPane.showMessageDialog(null, 
								"Private key password should be specified if https access is enabled.", "Error", JOptionPane.ERROR_MESSAGE);
						inError = true;
					}
				}
			}
			
			// A new Properties object is filled instead of the one loaded in main, so the saved
			// file holds only what this dialog writes. For example, unticking http drops "port",
			// and unticking https drops sslPort, the keystore and both passwords.
			if (!inError) {
				File file = new File(Bootstrap.installDir, "conf/node.properties");
				Properties nodeProps = new Properties();
				
				// An empty bind address is left out of the file entirely, which main reads back as
				// null.
				if (StringUtils.isNotBlank(bindAddressField.getText())) 
					nodeProps.setProperty("bindAddress", bindAddressField.getText());
				if (httpCheck.isSelected()) 
					nodeProps.setProperty("port", portField.getText());
				if (httpsCheck.isSelected()) {
					nodeProps.setProperty("sslPort", sslPortField.getText());
					nodeProps.setProperty("keystore", keystoreField.getText());
					// The passwords are encrypted before they are written; main reverses this with
					// BootstrapUtils.decrypt on the next run.
					nodeProps.setProperty("keystorePassword", BootstrapUtils.encrypt(new String(keystorePasswordField.getPassword())));
					nodeProps.setProperty("privateKeyPassword", BootstrapUtils.encrypt(new String(privateKeyPasswordField.getPassword())));
				}
				// This replaces conf/node.properties under the install directory, the same file
				// main read at startup.
				BootstrapUtils.saveProps(file, nodeProps, Bootstrap.getNodeComment());

				JOptionPane.showMessageDialog(null, 
						"Config has been saved, please restart server to use the new config.", "Config Saved", JOptionPane.INFORMATION_MESSAGE);
				// Exiting here is the only way the loop ends after a successful save.
				System.exit(0);
			}
		} while (inError);
	}

	/**
	 * Builds the user agent dialog: server URL, optional ip, bind address, a single agent port,
	 * SSL settings and login credentials. That one port field is saved as either port or sslPort,
	 * depending on the SSL checkbox.
	 */
	private static void configUserAgent(String bindAddress, String ip, String serverUrl, String port, String userName, String password, boolean overSSL,
			String keystore, String keystorePassword, String privateKeyPassword) {
		boolean inError;
		final JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

		panel.add(new JLabel("<html><div>Specify URL of the QuickBuild server, for example: http://myserver:8810</div></html>"));
		
		final JTextField serverUrlField = new JTextField(serverUrl);
		panel.add(serverUrlField);
		panel.add(Box.createRigidArea(new Dimension(0, 5)));

		final JLabel ipLabel = new JLabel("<html><div>Optionally specify ip address of the agent which will be used by other nodes in the grid to</div>"+
				"<div>communicate with this agent. Leaving it empty is appropriate for most cases since</div>"+
				"<div>QuickBuild server is able to discover this info from http header when this agent connects</div>"+
				"<div>to the server</div></html>");
		panel.add(ipLabel);
		
		final JTextField ipField = new JTextField(ip);
		panel.add(ipField);
		panel.add(Box.createRigidArea(new Dimension(0, 5)));
		
		JLabel bindAddressLabel = new JLabel("Specify listening address of this agent. Leave empty to listen on all addresses");
		panel.add(bindAddressLabel);

		JTextField bindAddressField = new JTextField(bindAddress);
		panel.add(bindAddressField);
		panel.add(Box.createRigidArea(new Dimension(0, 5)));

		panel.add(new JLabel("<html><div>Specify port number of this agent. If firewall is installed on your computer, please make</div>"+
				"<div>sure that the firewall allows connection to this port from every machine in the build</div>"+
				"<div>grid</div></html>"));
		
		final JTextField portField = new JTextField(port);
		panel.add(portField);
		panel.add(Box.createRigidArea(new Dimension(0, 5)));
		
		final JCheckBox overSSLCheck = new JCheckBox("Force Incoming Connections over SSL");
		// Ticking the checkbox makes the port field mean the SSL port when saving. The keystore
		// fields start enabled only when SSL is on.
		overSSLCheck.setSelected(overSSL);
		panel.add(overSSLCheck);
		panel.add(Box.createRigidArea(new Dimension(0, 5)));

		final JLabel keystoreLabel = new JLabel("Specify path to the key store");
		panel.add(keystoreLabel);
		
		final JTextField keystoreField = new JTextField(keystore);
		panel.add(keystoreField);
		
		panel.add(Box.createRigidArea(new Dimension(0, 5)));
		
		keystoreField.setEnabled(overSSL);
		keystoreLabel.setEnabled(overSSL);

		final JLabel keystorePasswordLabel = new JLabel("Specify password of key store");
		panel.add(keystorePasswordLabel);
		
		final JPasswordField keystorePasswordField = new JPasswordField(keystorePassword);
		panel.add(keystorePasswordField);
		
		panel.add(Box.createRigidArea(new Dimension(0, 5)));
		
		keystorePasswordField.setEnabled(overSSL);
		keystorePasswordLabel.setEnabled(overSSL);
		
		final JLabel privateKeyPasswordLabel = new JLabel("Specify password of private key");
		panel.add(privateKeyPasswordLabel);
		
		final JPasswordField privateKeyPasswordField = new JPasswordField(privateKeyPassword);
		panel.add(privateKeyPasswordField);
		
		panel.add(Box.createRigidArea(new Dimension(0, 5)));
		
		privateKeyPasswordField.setEnabled(overSSL);
		privateKeyPasswordLabel.setEnabled(overSSL);
		
		// Toggles the three keystore-related fields and their labels together. They stay greyed
		// out, with their text kept, while SSL is off.
		overSSLCheck.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				keystoreField.setEnabled(overSSLCheck.isSelected());
				keystorePasswordField.setEnabled(overSSLCheck.isSelected());
				privateKeyPasswordField.setEnabled(overSSLCheck.isSelected());
				
				keystoreLabel.setEnabled(overSSLCheck.isSelected());
				keystorePasswordLabel.setEnabled(overSSLCheck.isSelected());
				privateKeyPasswordLabel.setEnabled(overSSLCheck.isSelected());
			}
		});
		
		panel.add(new JLabel("Specify user name to login to the QuickBuild server"));
		
		final JTextField userNameField = new JTextField(userName);
		panel.add(userNameField);
		panel.add(Box.createRigidArea(new Dimension(0, 5)));
		
		panel.add(new JLabel("Specify password to login to the QuickBuild server"));
		
		// The password passed in was decrypted in main, or is "" when no token was stored.
		final JPasswordField passwordField = new JPasswordField(password);
		panel.add(passwordField);
		panel.add(Box.createRigidArea(new Dimension(0, 5)));
		
		// Same loop as the server dialog: reshow the panel until a save succeeds or the user
		// cancels.
		do {
			int option = JOptionPane.showConfirmDialog(null, panel, "Config", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
			if (option != JOptionPane.OK_OPTION)
				System.exit(0);
			
			inError = false;
			
			// The basic checks run as one else-if chain, so each OK press reports at most one of
			// these problems.
			if (StringUtils.isBlank(serverUrlField.getText())) {
				JOptionPane.showMessageDialog(null, 
						"Server URL should not be empty.", "Error", JOptionPane.ERROR_MESSAGE);
				inError = true;
			} else if (StringUtils.isBlank(portField.getText())) {
				JOptionPane.showMessageDialog(null, 
						"Agent port should not be empty.", "Error", JOptionPane.ERROR_MESSAGE);
				inError = true;
			} else if (!NumberUtils.isDigits(portField.getText())) {
				JOptionPane.showMessageDialog(null, 
						"Agent port should be an integer.", "Error", JOptionPane.ERROR_MESSAGE);
				inError = true;
			} else if (StringUtils.isBlank(userNameField.getText())) {
				JOptionPane.showMessageDialog(null, 
						"User name should not be empty.", "Error", JOptionPane.ERROR_MESSAGE);
				inError = true;
			} else if (userNameField.getText().indexOf(':') != -1) {
				JOptionPane.showMessageDialog(null, 
						"Invalid user name.", "Error", JOptionPane.ERROR_MESSAGE);
				inError = true;
			} else if (StringUtils.isBlank(new String(passwordField.getPassword()))) {
				JOptionPane.showMessageDialog(null, 
						"User password should not be empty.", "Error", JOptionPane.ERROR_MESSAGE);
				inError = true;
			}

			// The SSL checks run only after all basic fields are valid, and only when SSL is
			// ticked.
			if (!inError) {
				if (overSSLCheck.isSelected()) {
					if (StringUtils.isBlank(keystoreField.getText())) { 
						JOptionPane.showMessageDialog(null, 
								"Key store should be specified if SSL is enabled.", "Error", JOptionPane.ERROR_MESSAGE);
						inError = true;
					} else if (StringUtils.isBlank(new String(keystorePasswordField.getPassword()))) { 
						JOptionPane.showMessageDialog(null, 
								"Key store password should be specified if SSL is enabled.", "Error", JOptionPane.ERROR_MESSAGE);
						inError = true;
					} else if (StringUtils.isBlank(new String(privateKeyPasswordField.getPassword()))) { 
						JOptionPane.showMessageDialog(null, 
								"Private key password should be specified if SSL is enabled.", "Error", JOptionPane.ERROR_MESSAGE);
						inError = true;
					}
				}
			}
			
			if (!inError) {
				Properties nodeProps = new Properties();
				nodeProps.setProperty("serverUrl", serverUrlField.getText());

				// Builds the token as the user name, a colon, and the encrypted password. For user
				// "ci" the token is "ci:" followed by the encrypt output. The colon is also what
				// makes main pick the user agent dialog next time.
				String token = userNameField.getText() + ":" + BootstrapUtils.encrypt(new String(passwordField.getPassword()));
				nodeProps.setProperty("token", token);

				if (StringUtils.isNotBlank(ipField.getText())) 
					nodeProps.setProperty("ip", ipField.getText());
				
				if (StringUtils.isNotBlank(bindAddressField.getText())) 
					nodeProps.setProperty("bindAddress", bindAddressField.getText());
				
				// Exactly one of sslPort or port gets the port field's value. On the next run,
				// main prefills the SSL checkbox from which of the two keys is present.
				if (overSSLCheck.isSelected()) {
					nodeProps.setProperty("sslPort", portField.getText());
					nodeProps.setProperty("keystore", keystoreField.getText());
					nodeProps.setProperty("keystorePassword", BootstrapUtils.encrypt(new String(keystorePasswordField.getPassword())));
					nodeProps.setProperty("privateKeyPassword", BootstrapUtils.encrypt(new String(privateKeyPasswordField.getPassword())));
				} else {
					nodeProps.setProperty("port", portField.getText());
				}
				
				// Writes a fresh file, so keys this dialog does not set are not carried over.
				BootstrapUtils.saveProps(new File(Bootstrap.installDir, "conf/node.properties"), nodeProps, Bootstrap.getNodeComment());

				JOptionPane.showMessageDialog(null, "Config has been saved, please restart user agent to use the new config.", 
						"Config Saved", JOptionPane.INFORMATION_MESSAGE);
				System.exit(0);
			}
		} while (inError);
	}

	/**
	 * Builds the build agent dialog. It matches the user agent dialog except that it has no
	 * credential fields, because the existing token is copied from the current node.properties
	 * when saving.
	 */
	private static void configBuildAgent(String bindAddress, String ip, String serverUrl, String port, 
			boolean overSSL, String keystore, String keystorePassword, String privateKeyPassword) throws IOException {
		// Tracks whether the last OK press failed validation, and keeps the loop going.
		boolean inError;
		final JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

		panel.add(new JLabel("<html><div>Specify URL of the QuickBuild server, for example: http://myserver:8810</div></html>"));
		
		final JTextField serverUrlField = new JTextField(serverUrl);
		panel.add(serverUrlField);
		panel.add(Box.createRigidArea(new Dimension(0, 5)));

		final JLabel ipLabel = new JLabel("<html><div>Optionally specify ip address of the agent which will be used by other nodes in the grid to</div>"+
				"<div>communicate with this agent. Leaving it empty is appropriate for most cases since</div>"+
				"<div>QuickBuild server is able to discover this info from http header when this agent connects</div>"+
				"<div>to the server</div></html>");
		panel.add(ipLabel);
		
		final JTextField ipField = new JTextField(ip);
		panel.add(ipField);
		panel.add(Box.createRigidArea(new Dimension(0, 5)));
		
		JLabel bindAddressLabel = new JLabel("Specify listening address of this agent. Leave empty to listen on all addresses");
		panel.add(bindAddressLabel);

		JTextField bindAddressField = new JTextField(bindAddress);
		panel.add(bindAddressField);
		panel.add(Box.createRigidArea(new Dimension(0, 5)));

		panel.add(new JLabel("<html><div>Specify port number of this agent. If firewall is installed on your computer, please make</div>"+
				"<div>sure that the firewall allows connection to this port from every machine in the build</div>"+
				"<div>grid</div></html>"));
		
		final JTextField portField = new JTextField(port);
		panel.add(portField);
		panel.add(Box.createRigidArea(new Dimension(0, 5)));
		
		final JCheckBox overSSLCheck = new JCheckBox("Force Incoming Connections over SSL");
		// The initial SSL state comes from main: on when no plain port was stored.
		overSSLCheck.setSelected(overSSL);
		panel.add(overSSLCheck);
		panel.add(Box.createRigidArea(new Dimension(0, 5)));

		final JLabel keystoreLabel = new JLabel("Specify path to the key store");
		panel.add(keystoreLabel);
		
		final JTextField keystoreField = new JTextField(keystore);
		panel.add(keystoreField);
		
		panel.add(Box.createRigidArea(new Dimension(0, 5)));
		
		keystoreField.setEnabled(overSSL);
		keystoreLabel.setEnabled(overSSL);

		final JLabel keystorePasswordLabel = new JLabel("Specify password of key store");
		panel.add(keystorePasswordLabel);
		
		final JPasswordField keystorePasswordField = new JPasswordField(keystorePassword);
		panel.add(keystorePasswordField);
		
		panel.add(Box.createRigidArea(new Dimension(0, 5)));
		
		keystorePasswordField.setEnabled(overSSL);
		keystorePasswordLabel.setEnabled(overSSL);
		
		final JLabel privateKeyPasswordLabel = new JLabel("Specify password of private key");
		panel.add(privateKeyPasswordLabel);
		
		final JPasswordField privateKeyPasswordField = new JPasswordField(privateKeyPassword);
		panel.add(privateKeyPasswordField);
		
		panel.add(Box.createRigidArea(new Dimension(0, 5)));
		
		privateKeyPasswordField.setEnabled(overSSL);
		privateKeyPasswordLabel.setEnabled(overSSL);
		
		// Keeps the keystore fields enabled only while SSL is ticked, as in the other dialogs.
		overSSLCheck.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				keystoreField.setEnabled(overSSLCheck.isSelected());
				keystorePasswordField.setEnabled(overSSLCheck.isSelected());
				privateKeyPasswordField.setEnabled(overSSLCheck.isSelected());
				
				keystoreLabel.setEnabled(overSSLCheck.isSelected());
				keystorePasswordLabel.setEnabled(overSSLCheck.isSelected());
				privateKeyPasswordLabel.setEnabled(overSSLCheck.isSelected());
			}
		});
		
		// Reuses the same panel on each pass until the input validates or the dialog is cancelled.
		do {
			int option = JOptionPane.showConfirmDialog(null, panel, "Config", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
			if (option != JOptionPane.OK_OPTION)
				System.exit(0);
			
			inError = false;
			
			if (StringUtils.isBlank(serverUrlField.getText())) {
				JOptionPane.showMessageDialog(null, 
						"Server URL should not be empty.", "Error", JOptionPane.ERROR_MESSAGE);
				inError = true;
			} else if (StringUtils.isBlank(portField.getText())) {
				JOptionPane.showMessageDialog(null, 
						"Agent port should not be empty.", "Error", JOptionPane.ERROR_MESSAGE);
				inError = true;
			} else if (!NumberUtils.isDigits(portField.getText())) {
				JOptionPane.showMessageDialog(null, 
						"Agent port should be an integer.", "Error", JOptionPane.ERROR_MESSAGE);
				inError = true;
			} else if (overSSLCheck.isSelected()) {
				if (StringUtils.isBlank(keystoreField.getText())) { 
					JOptionPane.showMessageDialog(null, 
							"Key store should be specified if SSL is enabled.", "Error", JOptionPane.ERROR_MESSAGE);
					inError = true;
				} else if (StringUtils.isBlank(new String(keystorePasswordField.getPassword()))) { 
					JOptionPane.showMessageDialog(null, 
							"Key store password should be specified if SSL is enabled.", "Error", JOptionPane.ERROR_MESSAGE);
					inError = true;
				} else if (StringUtils.isBlank(new String(privateKeyPasswordField.getPassword()))) { 
					JOptionPane.showMessageDialog(null, 
							"Private key password should be specified if SSL is enabled.", "Error", JOptionPane.ERROR_MESSAGE);
					inError = true;
				}
			}
			
			if (!inError) {
				// The same file is read for the token and written afterwards, so the token is read
				// before the file is overwritten.
				File file = new File(Bootstrap.installDir, "conf/node.properties");
				Properties nodeProps = new Properties();
				
				if (StringUtils.isNotBlank(ipField.getText())) 
					nodeProps.setProperty("ip", ipField.getText());
				
				if (StringUtils.isNotBlank(bindAddressField.getText())) 
					nodeProps.setProperty("bindAddress", bindAddressField.getText());

				// main reaches this dialog only when node.properties held a token without ':', so
				// that token is read again from disk and saved unchanged.
				nodeProps.setProperty("token", BootstrapUtils.loadProps(file).getProperty("token"));
				nodeProps.setProperty("serverUrl", serverUrlField.getText());
				
				// As in the user agent dialog, the one port field is saved as sslPort when SSL is
				// ticked and as port otherwise.
				if (overSSLCheck.isSelected()) {
					nodeProps.setProperty("sslPort", portField.getText());
					nodeProps.setProperty("keystore", keystoreField.getText());
					nodeProps.setProperty("keystorePassword", BootstrapUtils.encrypt(new String(keystorePasswordField.getPassword())));
					nodeProps.setProperty("privateKeyPassword", BootstrapUtils.encrypt(new String(privateKeyPasswordField.getPassword())));
				} else {
					nodeProps.setProperty("port", portField.getText());
				}
				
				// The save replaces the whole file with ip, bindAddress, token, serverUrl and the
				// port or SSL keys set above.
				BootstrapUtils.saveProps(file, nodeProps, Bootstrap.getNodeComment());

				JOptionPane.showMessageDialog(null, "Config has been saved, please restart build agent to use the new config.", 
						"Config Saved", JOptionPane.INFORMATION_MESSAGE);
				// Ends the process after saving; like the other dialogs, this loop has no normal
				// exit.
				System.exit(0);
			}
		} while (inError);
	}

}
