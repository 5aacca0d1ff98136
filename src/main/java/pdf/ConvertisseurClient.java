/*
 * Swing window that lets a user queue documents and convert each one to PDF through a single
 * Convertisseur created at startup. The constructor loads the labels and starts the converter. If
 * the default launcher fails, it asks once for soffice.exe. It then builds the toolbar, the menus
 * from a key table, and a list backed by listeModel. Toolbar buttons and menu items call addfiles,
 * removefiles, convertfiles, about and quit, which act on the shared list model and converter.
 * quit stops the office process before the JVM exits.
 */
package pdf;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * 
 * Cette classe est une interface graphique pour 'ConverisseurJOD'.<br/>
 * Il s'agit d'une interface simple pour une utilisation quotidienne par les
 * utilisateurs finaux.
 * 
 * 
 */
public class ConvertisseurClient extends JFrame {
	/**
	 * Maps a menu key to its child keys joined by '/'. The 'menu' key holds the top-level menus,
	 * and each other key holds the items of one menu.
	 */
	private Hashtable<String, String> listMenuItems;

	/**
	 * Holds FileToConvert entries. addfiles keeps out duplicate files, and convertfiles removes
	 * entries once they are converted.
	 */
	private DefaultListModel listeModel;

	private JList liste;

	private Convertisseur convertisseur;

	/**
	 * Shared label lookup, assigned in the constructor before the title, toolbar tooltips and
	 * menus read it. Because it is static, each new window replaces it.
	 */
	public static PreferencesResourceBundle LABELS;

	/**
	 * Point d'entree du programme.
	 */
	public static void main(String[] args) {
		// Builds and shows the window on the Swing event thread, as Swing components require.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new ConvertisseurClient().setVisible(true);
			}
		});
	}

	public ConvertisseurClient() {
		LABELS = new PreferencesResourceBundle(Locale.getDefault());

		// Layout
		//
		this.setLayout(new BorderLayout());

		// Close event
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				quit();
			}
		});
		// Closing is left to the windowClosing listener so that quit can stop the office process
		// before exit; with the default action the window would only be hidden.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		// Taille de l'ecran
		//
		Dimension tailleEcran = new Dimension(Toolkit.getDefaultToolkit().getScreenSize());

		// Taille par defaut = la moitie de l'ecran
		//
		Dimension taille = new Dimension((int) tailleEcran.getWidth() / 2, (int) tailleEcran.getHeight() / 2);

		// Liste de l'interface graphique
		//
		listeModel = new DefaultListModel();

		listMenuItems = new Hashtable<String, String>();

		// Chargement du OfficeManager
		//
		try {
			// A failure to start the office process comes back as ConnectException, which ends the
			// program. IOException lets the user pick soffice.exe and tries once more.
			convertisseur = new Convertisseur("soffice");
		}
		catch (ConnectException e) {
			// A ConnectException means the office process could not be started, and without a
			// converter the window has nothing to do, so the program stops with status 1.
			JOptionPane
					.showMessageDialog(
							null,
							"<html><head/><body>Vous devez lancer OpenOffice en tant que service avec la commande: <br/><code>soffice -headless -accept=\"socket,host=127.0.0.1,port=8100;urp;\" -nofirststartwizard</code></body></html>",
							"Alerte", JOptionPane.WARNING_MESSAGE);
			System.exit(1); // On s'arrete.
		}
		catch (IOException e) {
			// Convertisseur raises IOException when the office manager cannot be built for the
			// given launcher, so the user is asked to pick soffice.exe instead.
			JFileChooser jfc = new JFileChooser(System.getProperty("user.dir"));
			OpenOfficeFileFilter soFilter = new OpenOfficeFileFilter();
			jfc.setDialogTitle("Search soffice");
			jfc.setFileFilter(soFilter);
			if (jfc.showOpenDialog(ConvertisseurClient.this) == JFileChooser.APPROVE_OPTION) {
				File f = jfc.getSelectedFile();
				try {
					// Because the chosen path is a file, Convertisseur takes its grandparent as
					// office home: for .../Office/program/soffice.exe that is .../Office. Any
					// failure on this second try ends the program.
					convertisseur = new Convertisseur(f.getAbsolutePath());
				}
				catch (Exception e1) {
					System.out.println(e1.getMessage());
					System.exit(1);
				}
			}
			else {
				// Pas de fichier, pas de fonction possible
				System.exit(1);
			}
		}
		catch (InterruptedException e) {
			System.out.println(e.getMessage());
			System.exit(1);
		}

		// Menus de l'interface graphique
		//
		listMenuItems.put("menu", "menu.file/menu.tools/menu.help");
		// Each value lists item keys handled by createMenu. A key that createMenu does not
		// recognize adds no item, and a '-' token would add a separator.
		listMenuItems.put("menu.file", "file.quit");
		listMenuItems.put("menu.tools", "tools.addfiles/tools.removefiles/tools.convertfiles");
		listMenuItems.put("menu.help", "help.about");

		// Titre de l'interface graphique
		//
		this.setTitle(LABELS.getLocaliseString("appName"));

		// Composants de l'interface graphique
		//
		this.setBackground(Color.white);
		this.getContentPane().setLayout(new BorderLayout());

		// Barre d'outils
		JToolBar toolbar = new JToolBar("Toolbar");

		// Bare d'outils tools.addfiles
		JButton buttonAddFiles = new JButton(new ImageIcon(getClass().getResource("/resources/img/edit_add.png")));
		buttonAddFiles.setToolTipText(LABELS.getLocaliseString("tools.addfiles"));
		buttonAddFiles.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addfiles();
			}
		});
		// Outils Convertfiles
		JButton buttonConvertFiles = new JButton(new ImageIcon(getClass().getResource("/resources/img/runit.png")));
		buttonConvertFiles.setToolTipText(LABELS.getLocaliseString("tools.convertfiles"));
		buttonConvertFiles.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				convertfiles();
			}
		});
		toolbar.add(buttonAddFiles);
		toolbar.add(buttonConvertFiles);
		// Activation de la barre d'outils
		this.getContentPane().add(toolbar, BorderLayout.PAGE_START);

		// Configuration du menus
		JMenuBar menubar = this.createMenubar(listMenuItems);

		JDesktopPane mainPane = new JDesktopPane();
		mainPane.setLayout(new BorderLayout());

		this.setJMenuBar(menubar);
		// Ma portion de la fenetre au centre avec la liste + scroll
		// Creation de la liste
		liste = new JList(listeModel);

		JScrollPane scrollableTextArea = new JScrollPane(liste);
		scrollableTextArea.setVisible(true);

		mainPane.add(scrollableTextArea, BorderLayout.CENTER);

		getContentPane().add(mainPane, BorderLayout.CENTER);
		this.setSize(taille);
	}

	/**
	 * Fermeture de l'application
	 */
	private void quit() {
		// On clot la connexion lance
		convertisseur.finalize();
		// On ferme
		this.dispose();
		System.exit(0);
	}

	/**
	 * Creation du menu
	 * 
	 * @param listMenuItems
	 * @return
	 */
	private JMenuBar createMenubar(Hashtable<String, String> listMenuItems) {
		final JMenuBar menuBar = new JMenuBar();
		// Splitting 'menu.file/menu.tools/menu.help' gives three menus in that order. Each token
		// must itself be a key of the table, because createMenu tokenizes its value and a missing
		// key would give it null.
		String keys = listMenuItems.get("menu");

		final StringTokenizer strtok = new StringTokenizer(keys, "/");
		while (strtok.hasMoreTokens()) {
			final JMenu menu = createMenu(strtok.nextToken(), listMenuItems);
			if (menu != null) {
				menuBar.add(menu);
			}
		}
		return menuBar;
	}

	/**
	 * Creation d'un item du menu
	 * 
	 * @param key
	 * @return
	 */
	private JMenuItem createMenuItem(String key) {
		// The label falls back to the key itself when the bundle has no entry for it.
		return new JMenuItem(LABELS.getLocaliseString(key));
	}

	/**
	 * Creation avec un icone d'un item du menu
	 * 
	 * @param key
	 * @return
	 */
	private JMenuItem createMenuItem(String key, Icon icon) {
		final JMenuItem item = createMenuItem(key);
		item.setIcon(icon);
		return item;
	}

	/**
	 * Creation d'un menu
	 * 
	 * @param key
	 * @return
	 */
	private JMenu createMenu(String key, Hashtable<String, String> listMenuItems) {
		final JMenu menu = new JMenu(LABELS.getLocaliseString(key));
		String keys = listMenuItems.get(key);

		final StringTokenizer strtok = new StringTokenizer(keys, "/");
		while (strtok.hasMoreTokens()) {
			String itemKey = strtok.nextToken();
			if (itemKey.equals("-")) {
				menu.addSeparator();
				continue;
			}
			else if (itemKey.equals("file.quit")) {
				final JMenuItem menuItem = createMenuItem(itemKey);
				// Ctrl+Q triggers the same quit as closing the window.
				menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_MASK));
				menuItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						quit();
					}
				});
				menu.add(menuItem);
			}
			else if (itemKey.equals("tools.addfiles")) { // tools.addfiles
				final JMenuItem menuItem = createMenuItem(itemKey,
						new ImageIcon(getClass().getResource("/resources/img/edit_add.png")));
				menuItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						addfiles();
					}
				});
				menu.add(menuItem);
			}
			else if (itemKey.equals("tools.removefiles")) {
				final JMenuItem menuItem = createMenuItem(itemKey);
				menuItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						removefiles();
					}
				});
				menu.add(menuItem);
			}
			else if (itemKey.equals("tools.convertfiles")) { // tools.convertfiles
				final JMenuItem menuItem = createMenuItem(itemKey,
						new ImageIcon(getClass().getResource("/resources/img/runit.png")));
				menuItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						convertfiles();
					}
				});
				menu.add(menuItem);
			}
			else if (itemKey.equals("help.about")) {
				final JMenuItem menuItem = createMenuItem(itemKey);
				menuItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						about();
					}
				});
				menu.add(menuItem);
			}
		}
		return menu;
	}

	/**
	 * Ajout de fichiers a convertir
	 */
	private void addfiles() {
		// On ouvre un FileChooser multi selection
		JFileChooser jfc = new JFileChooser(System.getProperty("user.dir"));
		// Several files can be added in one pass.
		jfc.setMultiSelectionEnabled(true);
		jfc.setDialogTitle("Open XML file");
		if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			// Sauvegarde du repertoire courrant
			String filepath = jfc.getCurrentDirectory().getPath();
			// The chooser's directory is stored in user.dir, so the next chooser built from that
			// property opens where the user left off.
			System.setProperty("user.dir", filepath);
			File[] files = jfc.getSelectedFiles();
			for (int i = 0; i< files.length ; i++){
				FileToConvert ftc = new FileToConvert(files[i]);
				// contains relies on FileToConvert.equals, so a file already listed, whether it
				// failed or not, is not added again.
				if (!listeModel.contains(ftc)) {
					listeModel.addElement(ftc);
				}
			}
		}
	}

	/**
	 * Suppression de fichiers dans la liste a convertir
	 */
	private void removefiles() {
		int[] selectedIndices = liste.getSelectedIndices();
		// Removal runs from the highest index down so earlier indices stay valid. For selection
		// [1, 3], removing 3 then 1 is correct; going upward, removing 1 first would shift the old
		// index 4 into 3.
		for (int i = selectedIndices.length - 1; i >= 0; i--) {
			listeModel.removeElementAt(selectedIndices[i]);
		}
	}

	/**
	 * Convertion de tous les fichiers
	 */
	private void convertfiles() {
		// The loop iterates over a copy so that removing converted entries from the model does not
		// disturb it. Conversion runs on the event thread, so the window does not respond until
		// every file is done.
		Object[] objects = listeModel.toArray();
		for (int i =0 ; i < objects.length ; i++) {
			FileToConvert convertFile = (FileToConvert)objects[i];
			try {
				// The PDF is written to a relative path made of the input's name plus .pdf, so
				// report.odt gives report.odt.pdf.
				convertisseur.convertion(convertFile.getFile());
				listeModel.removeElement(convertFile);
			}
			catch (Exception e) {
				// Failed entries stay in the list, and their toString shows the error message
				// beside the path.
				convertFile.setException(e);
			}
		}
		// Repaints the list so the new error texts appear, since setException changes entries
		// without notifying the model.
		liste.updateUI();
	}

	/**
	 * Affiche la boite a propos de cette application
	 */
	public void about() {
		StringBuffer about = new StringBuffer();

		// Reads the bundled license text line by line, adding a newline after each line, to fill
		// the about dialog.
		BufferedReader br = new BufferedReader(new InputStreamReader(this.getClass().getResourceAsStream(
				"/resources/COPYING.txt")));
		String str;
		try {
			while ((str = br.readLine()) != null) {
				about.append(str).append("\n");
			}
			br.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		JPanel aboutPanel = new JPanel(new BorderLayout());
		aboutPanel.add(new JLabel("<html><p>Copyright (c) 2011 Pierre Martin</p></html>"), BorderLayout.NORTH);
		JTextArea jText = new JTextArea(about.toString());
		aboutPanel.add(new JScrollPane(jText), BorderLayout.CENTER);
		aboutPanel.setPreferredSize(new Dimension(550, 500));
		// A plain dialog with a single default button shows the panel under the localized title.
		JOptionPane.showConfirmDialog(this, aboutPanel, LABELS.getLocaliseString("label.about"),
				JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE);
	}

	/**
	 * Filtrage des fichiers pour la premiere utilisation
	 * 
	 * 
	 */
	private class OpenOfficeFileFilter extends FileFilter {
		/**
		 * Accepts directories so the user can browse, and otherwise only a file named exactly
		 * soffice.exe.
		 */
		private String description = "soffice.exe";

		public boolean accept(File f) {
			if (f.isDirectory()) {
				return true;
			}
			else if (f.getName().equals("soffice.exe")) {
				return true;
			}
			else {
				return false;
			}
		}

		public String getDescription() {
			return description;
		}
	}

	/**
	 * Wraps one queued file together with its last conversion error, if any. equals compares only
	 * the files, so the error does not affect list lookups.
	 */
	class FileToConvert {
		private File file;

		private Exception e;

		public FileToConvert(File file) {
			this.file = file;
			this.e = null;
		}

		public void setException(Exception e) {
			this.e = e;
		}

		public File getFile() {
			return file;
		}

		public boolean equals(Object anObject) {
			if (!(anObject instanceof FileToConvert)) {
				return false;
			}
			File other = ((FileToConvert) anObject).getFile();
			return file.equals(other);
		}

		/**
		 * The JList shows this as the cell text, for example 'a.doc - ERROR [message]' after a
		 * failure.
		 */
		public String toString() {
			String str = file.toString();
			if (e != null) {
				str += " - ERROR [" + e.getMessage() + "]";
			}
			return str;
		}
	}
}
