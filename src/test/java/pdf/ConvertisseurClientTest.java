/*
 * Drives the converter window end to end through its own menus and file chooser, with System.exit
 * intercepted by a security manager so that quitting reports a status instead of ending the test
 * JVM. attendre polls the showing windows on the event thread to find a window, chooser or dialog.
 * executer runs an action on the event thread and returns any exit status it caused. item finds
 * menu entries by their localized label, and teardown closes leftover windows before the security
 * manager is removed.
 */
package pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.artofsolving.jodconverter.office.OfficeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Pilote la fenetre sous Xvfb, par ses propres menus. */
public class ConvertisseurClientTest {
	@Rule
	public TemporaryFolder dossier = new TemporaryFolder();

	/** Le statut passe a System.exit, qui est intercepte pour garder la JVM des tests. */
	private static Integer statut;

	@Before
	@SuppressWarnings("removal")
	public void intercepterSortie() {
		// Reset first, so a test reading statut only sees an exit caused by itself.
		statut = null;
		// The empty checkPermission allows everything else, and checkExit records the status and
		// throws, so the exit never happens; the exception reaches executer wrapped in an
		// InvocationTargetException.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				statut = status;
				throw new SecurityException("exit " + status);
			}
		});
	}

	@After
	@SuppressWarnings("removal")
	public void retablirSortie() throws Exception {
		// Une fenetre laissee ouverte par un test en echec arrete son OpenOffice avant le test suivant
		for (Window w : Window.getWindows()) {
			if (w instanceof ConvertisseurClient && w.isDisplayable()) {
				// The closing handler may call System.exit, which is still intercepted here
				// because the security manager is only removed afterwards.
				executer(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
			}
		}
		System.setSecurityManager(null);
	}

	/**
	 * Depth-first search in component order that returns the first match, the root itself
	 * included, or null when nothing matches.
	 */
	private static <T> T chercher(Component c, Class<T> type) {
		if (type.isInstance(c)) {
			return type.cast(c);
		}
		if (c instanceof Container) {
			for (Component enfant : ((Container) c).getComponents()) {
				T trouve = chercher(enfant, type);
				if (trouve != null) {
					return trouve;
				}
			}
		}
		return null;
	}

	/** Attend qu'une fenetre affichee contienne un composant du type donne. */
	private static <T> T attendre(Class<T> type) throws Exception {
		AtomicReference<T> trouve = new AtomicReference<T>();
		// Up to 600 tries of 100 ms, about 60 seconds, before giving up with null; the tree is
		// read inside invokeAndWait so it is not walked while Swing is changing it.
		for (int i = 0; i < 600 && trouve.get() == null; i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					if (w.isShowing() && trouve.get() == null) {
						trouve.set(chercher(w, type));
					}
				}
			});
		}
		return trouve.get();
	}

	private static JMenuItem item(ConvertisseurClient client, String cle) {
		// Matching on the label resolved from LABELS keeps the lookup independent of the display
		// language; an unknown key fails with an AssertionError naming the key.
		String label = ConvertisseurClient.LABELS.getLocaliseString(cle);
		for (int i = 0; i < client.getJMenuBar().getMenuCount(); i++) {
			for (int j = 0; j < client.getJMenuBar().getMenu(i).getItemCount(); j++) {
				JMenuItem item = client.getJMenuBar().getMenu(i).getItem(j);
				if (item.getText().equals(label)) {
					return item;
				}
			}
		}
		throw new AssertionError(cle);
	}

	/** Lance une action de la fenetre et rend le statut de sortie si elle a appele System.exit. */
	private static Integer executer(Runnable action) throws Exception {
		try {
			SwingUtilities.invokeAndWait(action);
			// Attend aussi la fin de l'action qui avait ouvert un dialogue ferme par celle-ci
			SwingUtilities.invokeAndWait(() -> {
			});
		}
		catch (java.lang.reflect.InvocationTargetException e) {
			// Any other cause fails here, so only an intercepted exit is tolerated; statut stays
			// null when no exit happened.
			assertTrue(e.getCause() instanceof SecurityException);
		}
		return statut;
	}

	private File fichier(String nom) throws Exception {
		// Each file holds the text "Contenu de " plus its name, so none is empty.
		return Files.writeString(dossier.getRoot().toPath().resolve(nom), "Contenu de " + nom).toFile();
	}

	@Test
	public void ajouterSupprimerConvertirAProposQuitter() throws Exception {
		File a = fichier("a.txt"), b = fichier("b.txt"), c = fichier("c.txt"), perdu = fichier("perdu.txt");
		ConvertisseurClient.main(new String[0]);
		ConvertisseurClient client = attendre(ConvertisseurClient.class);
		assertEquals("Convertisseur PDF/A", client.getTitle());

		// invokeLater rather than executer, because doClick opens a modal chooser and
		// invokeAndWait would block until it closes.
		SwingUtilities.invokeLater(() -> item(client, "tools.addfiles").doClick());
		JFileChooser jfc = attendre(JFileChooser.class);
		executer(() -> {
			// Five picks, with a chosen twice, to check that duplicates are dropped.
			jfc.setSelectedFiles(new File[] { a, b, c, a, perdu });
			jfc.approveSelection();
		});
		JList<?> liste = chercher(client, JList.class);
		assertEquals(4, liste.getModel().getSize()); // a choisi deux fois, liste une fois

		executer(() -> {
			// With a, b, c and perdu listed in that order, indices 1 and 2 remove b and c, leaving
			// a and perdu.
			liste.setSelectedIndices(new int[] { 1, 2 });
			item(client, "tools.removefiles").doClick();
		});
		// perdu is deleted after being listed, so its conversion fails on a missing input.
		perdu.delete();
		executer(() -> item(client, "tools.convertfiles").doClick());
		// The PDF is written under a relative name in the working directory; converted entries
		// leave the list while the failed one stays with its error.
		assertTrue(new File("a.txt.pdf").delete());
		assertFalse(new File("b.txt.pdf").exists() || new File("c.txt.pdf").exists());
		assertEquals(1, liste.getModel().getSize());
		assertEquals(perdu + " - ERROR [input document not found]", liste.getModel().getElementAt(0).toString());

		SwingUtilities.invokeLater(() -> item(client, "help.about").doClick());
		JOptionPane apropos = attendre(JOptionPane.class);
		assertTrue(chercher(apropos, JTextArea.class).getText().contains("PDF/A-1"));
		// Setting the value closes the dialog, and executer's second invokeAndWait waits for the
		// about action to return.
		executer(() -> apropos.setValue(JOptionPane.OK_OPTION));

		assertEquals(Integer.valueOf(0), executer(() -> item(client, "file.quit").doClick()));
		assertFalse(client.isDisplayable());
	}

	@Test
	public void chercherSofficePuisFermer() throws Exception {
		// office.home points to a missing folder so OpenOffice is not found and main opens the
		// "Search soffice" chooser, where the real soffice is then picked; the property is cleared
		// in finally so later tests find OpenOffice again.
		File soffice = new File(OfficeUtils.getDefaultOfficeHome(), "program/soffice");
		System.setProperty("office.home", new File(dossier.getRoot(), "absent").getPath());
		ConvertisseurClient client;
		try {
			ConvertisseurClient.main(new String[0]);
			JFileChooser jfc = attendre(JFileChooser.class);
			assertEquals("Search soffice", jfc.getDialogTitle());
			executer(() -> {
				jfc.setSelectedFile(soffice);
				jfc.approveSelection();
			});
			client = attendre(ConvertisseurClient.class);
		}
		finally {
			System.clearProperty("office.home");
		}
		// Choosing soffice lets startup go on without any exit.
		assertEquals(null, statut);
		// Closing the window must stop the program with status 0.
		assertEquals(Integer.valueOf(0),
				executer(() -> client.dispatchEvent(new WindowEvent(client, WindowEvent.WINDOW_CLOSING))));
	}

	@Test
	public void cleInconnueRendueTelleQuelle() {
		// An unknown key comes back unchanged instead of failing.
		assertEquals("tools.inconnu", new PreferencesResourceBundle(Locale.FRANCE).getLocaliseString("tools.inconnu"));
	}
}
