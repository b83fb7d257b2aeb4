/*
 * Drives the settings window end to end against a temporary properties file that holds two Control
 * IDs. Each test builds a fresh window on the event thread and opens the file through the "..."
 * button's file chooser. It then clicks buttons and answers the modal dialogs they raise from the
 * test thread through click. Assertions read the window's private fields by reflection and reread
 * the file from disk, checking that a save re-encrypts the key with the same TripleDES key the
 * fixture used and leaves other entries alone.
 */
package eltaTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Each job through the program's own window; its dialogs are answered here through Swing's components. */
public class SettingsMainTest {

	/**
	 * Hex DESede key. The fixture encrypts with it, and the key the window saves must decrypt with
	 * it too.
	 */
	private static final String KEY = "AAAAAAAAAAAAAAAABBBBBBBBBBBBBBBBCCCCCCCCCCCCCCCC";
	/**
	 * Property suffixes; each value is stored under "<ControlID>.<suffix>".
	 */
	private static final String[] FIELDS = {"isapiURL", "edocSignatureURL", "encryptionKey", "sourceTable", "sourceFields"};

	private SettingsMain window;
	private File file;

	@Before
	public void setUp() throws Exception {
		// A1 and B2 each get five entries, plus "version", so the file starts with 11 properties.
		// The key is stored encrypted, and the tests expect the window to show it decrypted.
		file = File.createTempFile("edoc", ".properties");
		file.deleteOnExit();
		Properties prop = new Properties();
		for (String cid : new String[] {"A1", "B2"}) {
			prop.setProperty(cid + ".isapiURL", "http://rip/" + cid);
			prop.setProperty(cid + ".edocSignatureURL", "http://sign/" + cid);
			prop.setProperty(cid + ".encryptionKey", TripleDES.encrypt(KEY, "key-" + cid));
			prop.setProperty(cid + ".sourceTable", "table" + cid);
			prop.setProperty(cid + ".sourceFields", "f1,f2");
		}
		prop.setProperty("version", "1");
		try (OutputStream out = new FileOutputStream(file)) {
			prop.store(out, null);
		}
		// Built through invokeAndWait so the Swing components are created on the event thread and
		// assigned before any test touches them.
		EventQueue.invokeAndWait(() -> window = new SettingsMain());
	}

	@After
	public void tearDown() throws Exception {
		// Disposes every frame, including any that main opened, so windows do not pile up across
		// tests.
		EventQueue.invokeAndWait(() -> {
			for (Frame frame : Frame.getFrames()) {
				frame.dispose();
			}
		});
	}

	@Test
	public void startOpensTheMainWindow() throws Exception {
		SettingsMain.main(new String[0]);
		// An empty task returns only after the events queued ahead of it have run, so whatever
		// main posted to the event thread is done before the frames are checked.
		EventQueue.invokeAndWait(() -> { });
		assertTrue(Arrays.stream(Frame.getFrames()).anyMatch(f -> f.isShowing() && "eDOC Settings".equals(f.getTitle())));
	}

	@Test
	public void openFillsEachControlIDOnceAndEnablesAdd() throws Exception {
		open();
		assertEquals(2, combo().getItemCount());
		// Compared as a set because item order is not fixed; with a count of 2, two distinct items
		// mean each ID appears exactly once.
		assertEquals(Set.of("A1", "B2"), Set.of(combo().getItemAt(0), combo().getItemAt(1)));
		assertTrue(button("Add").isEnabled());
	}

	@Test
	public void pickingAControlIDLoadsItsSettingsAndEnablesDelete() throws Exception {
		open();
		// Selecting through the combo box on the event thread fires its listeners as a user's pick
		// would.
		EventQueue.invokeAndWait(() -> combo().setSelectedItem("B2"));
		assertEquals("http://rip/B2", text("in_IsapiURLField"));
		assertEquals("http://sign/B2", text("in_edocSignaturURLField"));
		assertEquals("key-B2", text("in_EncryptionKeyField"));
		assertEquals("tableB2", text("in_srcTabField"));
		assertEquals("f1,f2", text("in_srcFldField"));
		assertTrue(button("Delete").isEnabled());
	}

	@Test
	public void addSelectsTheNewControlIDWithBlankSettings() throws Exception {
		open();
		click("Add", pane -> {
			((JOptionPane) pane).setInputValue("C3");
			((JOptionPane) pane).setValue(JOptionPane.OK_OPTION);
		});
		assertEquals(3, combo().getItemCount());
		assertEquals("C3", combo().getSelectedItem());
		// The concatenation is empty only if all three fields are empty.
		assertEquals("", text("in_IsapiURLField") + text("in_EncryptionKeyField") + text("in_srcFldField"));
	}

	@Test
	public void saveWritesTheFiveSettingsWithTheKeyEncrypted() throws Exception {
		open();
		EventQueue.invokeAndWait(() -> {
			combo().setSelectedItem("A1");
			this.<JTextField>field("in_IsapiURLField").setText("http://rip/new");
			this.<JTextField>field("in_EncryptionKeyField").setText("new secret");
		});
		// A one-slot array lets the answering lambda hand the dialog's message back.
		String[] said = new String[1];
		click("Save", pane -> {
			said[0] = ((JOptionPane) pane).getMessage().toString();
			((JOptionPane) pane).setValue(JOptionPane.OK_OPTION);
		});
		assertEquals("ControlID A1 settings saved successfully", said[0]);
		Properties prop = stored();
		assertEquals("http://rip/new", prop.getProperty("A1.isapiURL"));
		assertEquals("http://sign/A1", prop.getProperty("A1.edocSignatureURL"));
		// The stored key must differ from the typed text yet decrypt with KEY back to it, while
		// B2's key must come through the rewrite unchanged.
		assertNotEquals("new secret", prop.getProperty("A1.encryptionKey"));
		assertEquals("new secret", TripleDES.decrypt(KEY, prop.getProperty("A1.encryptionKey")));
		assertEquals("f1,f2", prop.getProperty("A1.sourceFields"));
		assertEquals("key-B2", TripleDES.decrypt(KEY, prop.getProperty("B2.encryptionKey")));
		// 11 is still 2 IDs times 5 fields plus version, so nothing was added or dropped.
		assertEquals(11, prop.size());

		// With the file gone, a second Save must open no dialog, since click with no answer times
		// out when one blocks, and it must not create the file again.
		assertTrue(file.delete());
		click("Save", null);
		assertFalse(file.exists());
	}

	@Test
	public void deleteRemovesTheControlIDOnlyOnceConfirmed() throws Exception {
		open();
		EventQueue.invokeAndWait(() -> combo().setSelectedItem("A1"));
		// Cancelling must leave the file at its 11 entries and both IDs in the list.
		click("Delete", pane -> ((JOptionPane) pane).setValue(JOptionPane.CANCEL_OPTION));
		assertEquals(11, stored().size());
		assertEquals(2, combo().getItemCount());

		click("Delete", pane -> ((JOptionPane) pane).setValue(JOptionPane.OK_OPTION));
		Properties prop = stored();
		for (String key : FIELDS) {
			assertNull(prop.getProperty("A1." + key));
			assertTrue(prop.containsKey("B2." + key));
		}
		// Entries outside any Control ID, such as version, survive the delete.
		assertEquals("1", prop.getProperty("version"));
		assertEquals(1, combo().getItemCount());
		assertEquals("B2", combo().getItemAt(0));
		assertFalse(button("Delete").isEnabled());
	}

	private void open() throws Exception {
		// The chooser dialog's content is the JFileChooser; approveSelection closes it as if Open
		// were pressed.
		click("...", chooser -> {
			((JFileChooser) chooser).setSelectedFile(file);
			((JFileChooser) chooser).approveSelection();
		});
	}

	/** Clicks the button and answers the modal dialog it opens, or with no answer fails if one opens; returns once the click's work is done. */
	private void click(String text, Consumer<Component> answer) throws Exception {
		// The click runs later on the event thread because a modal dialog keeps doClick from
		// returning; this keeps the test thread free to find and answer that dialog.
		FutureTask<Void> task = new FutureTask<>(() -> button(text).doClick(), null);
		EventQueue.invokeLater(task);
		Component dialog = null;
		// Polls every 100 ms, up to 100 tries or about 10 seconds, and only when an answer is
		// expected.
		for (int i = 0; answer != null && dialog == null && i < 100; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					// The first component of the dialog's content pane is the JOptionPane or
					// JFileChooser to answer.
					dialog = ((JDialog) w).getContentPane().getComponent(0);
				}
			}
		}
		Component found = dialog;
		if (answer != null) {
			// Runs on the event thread; the modal dialog keeps dispatching events, so this runs
			// while doClick is still blocked.
			EventQueue.invokeAndWait(() -> answer.accept(found));
		}
		// Returns once doClick has finished the listener's work. A dialog left open keeps it
		// blocked, so this throws TimeoutException after 10 seconds.
		task.get(10, TimeUnit.SECONDS);
	}

	/**
	 * Rereads the file on each call so checks see what is on disk now, not what the window holds.
	 */
	private Properties stored() throws Exception {
		Properties prop = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			prop.load(in);
		}
		return prop;
	}

	private AbstractButton button(String text) {
		return find(AbstractButton.class, b -> text.equals(b.getText()));
	}

	@SuppressWarnings("unchecked")
	private JComboBox<String> combo() {
		return find(JComboBox.class, c -> true);
	}

	/**
	 * Searches only the direct children of the frame's content pane and throws
	 * NoSuchElementException when none matches.
	 */
	private <T> T find(Class<T> type, Predicate<T> which) {
		return Arrays.stream(this.<JFrame>field("frmEdocSettings").getContentPane().getComponents())
				.filter(type::isInstance).map(type::cast).filter(which).findFirst().orElseThrow();
	}

	private String text(String name) {
		return this.<JTextField>field(name).getText();
	}

	@SuppressWarnings("unchecked")
	private <T> T field(String name) {
		try {
			java.lang.reflect.Field f = SettingsMain.class.getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(window);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
