/*
 * Provides a Swing window for editing per-control-ID settings kept in a properties file whose keys
 * take the form "<controlID>.<setting>". Browsing loads a file, and every key prefix before a dot
 * becomes an entry in the combo box. Choosing an entry fills the text fields from that file. Save
 * and Delete then rewrite the whole file for that ID. The listeners share the controlID and
 * propertiesFilePath fields, so a file must be browsed before Add is enabled, and an ID must be
 * selected before Save or Delete is enabled.
 */
package eltaTor;

import java.awt.EventQueue;
import java.awt.List;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class SettingsMain {

	private JFrame frmEdocSettings;
	private JTextField in_IsapiURLField;
	private JTextField in_edocSignaturURLField;
	private JTextField in_EncryptionKeyField;
	private JTextField in_PropFilePathField;
	/**
	 * The ID currently being edited, set by a combo selection or by Add, and read by the Save and
	 * Delete handlers.
	 */
	private String controlID;
	/**
	 * Path of the loaded file, copied from the path field after each browse; on a cancelled browse
	 * it keeps the previously shown path.
	 */
	private String propertiesFilePath;
	/**
	 * Key string passed to TripleDES.encrypt and TripleDES.decrypt for the encryptionKey value, so
	 * a file saved here is read back with the same string.
	 */
	private String keyString = "AAAAAAAAAAAAAAAABBBBBBBBBBBBBBBBCCCCCCCCCCCCCCCC";
	private JTextField in_srcTabField;
	private JTextField in_srcFldField;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// The window is built and shown on the Swing event dispatch thread.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					SettingsMain window = new SettingsMain();
					window.frmEdocSettings.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the application.
	 */
	public SettingsMain() {
		initialize();
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		frmEdocSettings = new JFrame();
		frmEdocSettings.setTitle("eDOC Settings");
		frmEdocSettings.setResizable(false);
		frmEdocSettings.setBounds(100, 100, 525, 362);
		frmEdocSettings.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// With a null layout, every component below is placed by its absolute setBounds rectangle
		// inside the fixed-size frame.
		frmEdocSettings.getContentPane().setLayout(null);
		
		JLabel lblRipUrl = new JLabel("RIP URL");
		lblRipUrl.setBounds(40, 71, 85, 14);
		frmEdocSettings.getContentPane().add(lblRipUrl);
		
		JLabel lblEdocSignatureUrl = new JLabel("eDOCSignature URL:");
		lblEdocSignatureUrl.setBounds(40, 96, 123, 14);
		frmEdocSettings.getContentPane().add(lblEdocSignatureUrl);
		
		JLabel lblEncryptionKey = new JLabel("Encryption Key");
		lblEncryptionKey.setBounds(40, 121, 96, 14);
		frmEdocSettings.getContentPane().add(lblEncryptionKey);
		
		in_IsapiURLField = new JTextField();
		in_IsapiURLField.setBounds(166, 68, 319, 20);
		frmEdocSettings.getContentPane().add(in_IsapiURLField);
		in_IsapiURLField.setColumns(10);
		
		in_edocSignaturURLField = new JTextField();
		in_edocSignaturURLField.setColumns(10);
		in_edocSignaturURLField.setBounds(166, 93, 319, 20);
		frmEdocSettings.getContentPane().add(in_edocSignaturURLField);
		
		in_EncryptionKeyField = new JTextField();
		in_EncryptionKeyField.setColumns(10);
		in_EncryptionKeyField.setBounds(166, 118, 319, 20);
		frmEdocSettings.getContentPane().add(in_EncryptionKeyField);
		
		JButton btnSave = new JButton("Save");
		btnSave.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				try {
					if (saveSettings(propertiesFilePath, controlID)) {
						 JOptionPane.showMessageDialog(null, "ControlID " + controlID + " settings saved successfully");
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
		// Save stays disabled until the combo box has a selection, which guarantees controlID is
		// set before saveSettings runs.
		btnSave.setEnabled(false);
		btnSave.setBounds(396, 299, 89, 23);
		frmEdocSettings.getContentPane().add(btnSave);
		
		JLabel lblPropertiesFile = new JLabel("Properties File:");
		lblPropertiesFile.setBounds(40, 12, 123, 14);
		frmEdocSettings.getContentPane().add(lblPropertiesFile);
		
		JButton btnAdd = new JButton("Add");

		// Add is enabled only after the first browse, so a new ID always has a file path to be
		// saved to.
		btnAdd.setEnabled(false);
		btnAdd.setBounds(166, 36, 89, 23);
		frmEdocSettings.getContentPane().add(btnAdd);
		
		in_PropFilePathField = new JTextField();
		// This field is filled only by loadPropertiesFile, never by typing.
		in_PropFilePathField.setEditable(false);
		in_PropFilePathField.setBounds(166, 9, 285, 20);
		frmEdocSettings.getContentPane().add(in_PropFilePathField);
		in_PropFilePathField.setColumns(10);
		
		
		JComboBox<String> comboBox = new JComboBox<>();
		comboBox.setBounds(40, 37, 123, 20);
		frmEdocSettings.getContentPane().add(comboBox);
		
		JButton btnBrowse = new JButton("...");
		btnBrowse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				List cidList = loadPropertiesFile();
				propertiesFilePath = in_PropFilePathField.getText();
				
				/*If a control ID from the list is already in the comboBox, don't add it. 
				If not, add it. */
				for (int i = 0; i < cidList.getItemCount(); i++) {
					comboBox.setSelectedIndex(-1);
					comboBox.setSelectedItem(cidList.getItem(i));
				
					if (comboBox.getSelectedIndex() == -1) {
						comboBox.addItem(cidList.getItem(i));
					}	
				}
				// Selecting existing IDs in the loop above can fire the combo listener, which
				// loads their values, so the fields are cleared and the selection reset
				// afterwards.
				clearSettings();
				comboBox.setSelectedIndex(-1);
				
				btnAdd.setEnabled(true); //Add button
			}
		});
		btnBrowse.setBounds(461, 8, 24, 23);
		frmEdocSettings.getContentPane().add(btnBrowse);
		
		JButton btnDelete = new JButton("Delete");
		btnDelete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {				
				int confirm = JOptionPane.showConfirmDialog(null, "Are you sure you want to delete Control ID " + controlID + "?", "Delete Control ID", JOptionPane.OK_CANCEL_OPTION);
			
				// OK in an OK/Cancel dialog returns the same value as YES_OPTION.
				if (confirm == JOptionPane.YES_OPTION) {
					if (deleteControlID(propertiesFilePath, controlID)) {
						// The entry leaves the combo box only after the file was rewritten without
						// error.
						comboBox.removeItem(controlID);
						comboBox.setSelectedIndex(-1);
						clearSettings();
					}
				}
			}
		});
		btnDelete.setEnabled(false);
		btnDelete.setBounds(260, 36, 89, 23);
		frmEdocSettings.getContentPane().add(btnDelete);
		
		JLabel lblSourceTable = new JLabel("Source Table:");
		lblSourceTable.setBounds(40, 146, 96, 14);
		frmEdocSettings.getContentPane().add(lblSourceTable);
		
		in_srcTabField = new JTextField();
		in_srcTabField.setBounds(166, 143, 319, 20);
		frmEdocSettings.getContentPane().add(in_srcTabField);
		in_srcTabField.setColumns(10);
		
		JLabel lblSourceFields = new JLabel("Source Fields:");
		lblSourceFields.setBounds(40, 171, 112, 14);
		frmEdocSettings.getContentPane().add(lblSourceFields);
		
		in_srcFldField = new JTextField();
		in_srcFldField.setBounds(166, 168, 319, 20);
		frmEdocSettings.getContentPane().add(in_srcFldField);
		in_srcFldField.setColumns(10);
		
		
		comboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Index -1 comes from the deliberate resets elsewhere, and it disables Save and
				// Delete so they never act on a stale ID.
				if(comboBox.getSelectedIndex() != -1) {
					controlID = comboBox.getSelectedItem().toString();
					
					try {
						loadSettings(propertiesFilePath, controlID);
					} catch (Throwable e1) {
						e1.printStackTrace();
					}
					
					btnDelete.setEnabled(true);
					btnSave.setEnabled(true);
				} else {
					btnDelete.setEnabled(false);
					btnSave.setEnabled(false);
				}
			}
		});
		
		btnAdd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				String newControlID = JOptionPane.showInputDialog(null, "new Control ID:");
				
				// A null result means the dialog was cancelled. Otherwise the new ID is added and
				// selected, which fires the combo listener, loads its blank settings and enables
				// Save.
				if (newControlID != null) {
					controlID = newControlID;
					comboBox.addItem(controlID);
					comboBox.setSelectedItem(controlID);
				}
			}
		});
	}
	
	/**
	 * Returns a java.awt.List of ID prefixes, one per dotted key and possibly repeated. The list
	 * is empty when the chooser is cancelled or the file cannot be read.
	 */
	public List loadPropertiesFile() {		
		final JFileChooser fc = new JFileChooser();
		int returnVal = fc.showOpenDialog(null);
		List cidList = new List(); 
		
		Properties prop = new Properties();
		InputStream input = null;
		
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File file = fc.getSelectedFile();
			 
			String filePath = file.getAbsolutePath();
			
			in_PropFilePathField.setText(filePath);
		 	
			try {
				input = new FileInputStream(filePath);
				prop.load(input);
				
				Object[] keySet = prop.keySet().toArray();
				

				for (int x = 0; x <= keySet.length - 1; x++) {
					// Keys without a dot are not per-ID settings and are skipped. Only the text
					// before the first dot is kept, so "A.b.c" yields "A".
					if (keySet[x].toString().contains(".")) {
						String cidString = keySet[x].toString().split("\\.")[0];
						cidList.add(cidString);
					}
				}
				
				return cidList;		
		    } catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return cidList;
	}
	
	/**
	 * Only IOException is handled here. Anything else, including throwables from
	 * TripleDES.decrypt, propagates to the combo listener, which prints it.
	 */
	public void loadSettings(String filePath, String cid) throws Throwable {	
		Properties prop = new Properties();
		InputStream input = null;

		try {
			// Clearing first stops values from the previously selected ID from lingering if this
			// load fails.
			clearSettings();
			input = new FileInputStream(filePath);
			
			prop.load(input);

			// A missing key yields null from getProperty, and JTextField shows null as empty text.
			in_IsapiURLField.setText(prop.getProperty(cid + ".isapiURL"));
			in_edocSignaturURLField.setText(prop.getProperty(cid + ".edocSignatureURL"));		
			in_EncryptionKeyField.setText(TripleDES.decrypt(keyString, prop.getProperty(cid + ".encryptionKey")));
			in_srcTabField.setText(prop.getProperty(cid + ".sourceTable"));
			in_srcFldField.setText(prop.getProperty(cid + ".sourceFields"));
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	public void clearSettings() {
		in_IsapiURLField.setText("");
		in_EncryptionKeyField.setText("");
		in_edocSignaturURLField.setText("");
		in_srcTabField.setText("");
		in_srcFldField.setText("");
	}
	/**
	 * Reads the whole file, overwrites the five keys for cid and writes everything back, so other
	 * IDs' entries are kept. Returns false only on IOException, and other throwables go to the
	 * caller.
	 */
	public boolean saveSettings(String filePath, String cid) throws Throwable {
		
		Properties prop = new Properties();
		OutputStream output = null;
		InputStream input = null;
		
		try {
			// The file must already exist: saving never creates a new file, and a missing one ends
			// in the IOException branch.
			input = new FileInputStream(filePath);
			
			prop.load(input);

			prop.setProperty(cid + ".isapiURL", in_IsapiURLField.getText());
			prop.setProperty(cid + ".edocSignatureURL", in_edocSignaturURLField.getText());
			prop.setProperty(cid + ".encryptionKey", TripleDES.encrypt(keyString, in_EncryptionKeyField.getText()));
			prop.setProperty(cid + ".sourceTable", in_srcTabField.getText());
			prop.setProperty(cid + ".sourceFields", in_srcFldField.getText());
			
			// The file is truncated and rewritten from the in-memory Properties, so original key
			// order and any comments in it are not kept.
			output = new FileOutputStream(filePath);
			prop.store(output, null);
			
		} catch (IOException io) {
			io.printStackTrace();
			return false;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}
	
	/**
	 * Removes only the five known keys for cid and rewrites the file. It returns true even if none
	 * were present, and any other key with that prefix makes the ID reappear on the next browse.
	 */
	public boolean deleteControlID(String filePath, String cid) {
		Properties prop = new Properties();
		OutputStream output = null;
		InputStream input = null;
		
		try {
			input = new FileInputStream(filePath);
			
			prop.load(input);

			prop.remove(cid + ".isapiURL");
			prop.remove(cid + ".edocSignatureURL");
			prop.remove(cid + ".encryptionKey");
			prop.remove(cid + ".sourceTable");
			prop.remove(cid + ".sourceFields");
			
			output = new FileOutputStream(filePath);
			prop.store(output, null);
			
		} catch (IOException io) {
			io.printStackTrace();
			return false;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}
}
