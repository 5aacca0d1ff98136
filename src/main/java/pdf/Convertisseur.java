package pdf;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.ConnectException;

import org.artofsolving.jodconverter.OfficeDocumentConverter;
import org.artofsolving.jodconverter.office.DefaultOfficeManagerConfiguration;
import org.artofsolving.jodconverter.office.OfficeException;
import org.artofsolving.jodconverter.office.OfficeManager;

/**
 * Owns one office process managed on port 2002 and the converter bound to it. If startup fails,
 * the constructor throws ConnectException.
 */
public class Convertisseur extends Object {
	private OfficeManager connection = null;

	private OfficeDocumentConverter converter = null;

	/**
	 * 
	 * @param soffice
	 *            le chemin de l'application OpenOffice
	 * @throws OfficeException
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public Convertisseur(String soffice) throws OfficeException, IOException, InterruptedException {
		// Création du registre pour convertir en PDFA
		ConvertisseurDocumentFormatRegistry format = new ConvertisseurDocumentFormatRegistry();

		// Construction de la connexion
		DefaultOfficeManagerConfiguration configuration = new DefaultOfficeManagerConfiguration().setPortNumber(2002);
		File lanceur = new File(soffice);
		if (lanceur.isFile()) {
			// soffice se trouve dans le dossier 'program' de l'installation d'OpenOffice
			configuration.setOfficeHome(lanceur.getCanonicalFile().getParentFile().getParentFile());
		}
		try {
			connection = configuration.buildOfficeManager();
		}
		catch (IllegalStateException e) { // OpenOffice introuvable
			throw new IOException(e.getMessage(), e);
		}
		// Démarrage du démon OpenOffice sur le port de connexion spécifié.
		try {
			// If start throws OfficeException, it is printed and rethrown as ConnectException.
			connection.start();
			converter = new OfficeDocumentConverter(connection, format);
		}
		catch (OfficeException e) { // n'a pas pu se connecter au service
			// OpenOffice
			System.out.println(e);
			throw (ConnectException) new ConnectException(e.getMessage()).initCause(e);
		}
	}

	@Override
	public void finalize() {
		// Stops the office process started in the constructor. main and the client call this
		// directly before exiting rather than waiting for garbage collection.
		connection.stop();
	}

	/**
	 * 
	 * @param input
	 *            fichier d'entree
	 * @param output
	 *            fichier de sortie
	 * @throws Exception
	 */
	public void convertion(String input, String output) throws Exception {
		if (converter != null) {
			File inputFile = new File(input);
			File outputFile = new File(output);
			converter.convert(inputFile, outputFile);
		}
	}

	/**
	 * 
	 * @param file
	 *            le fichier d'entree
	 * @throws Exception
	 */
	public void convertion(File file) throws Exception {
		if (converter != null) {
			// The output is the input's bare name plus ".pdf", with no directory, so it lands in
			// the working directory. For example, "docs/a.odt" gives "a.odt.pdf".
			File outputFile = new File(file.getName() + ".pdf");
			converter.convert(file, outputFile);
		}
	}

	/**
	 * @param args
	 * @throws ConnectException
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static void main(String args[]) throws IOException, ConnectException, InterruptedException {
		// On charge le lanceur
		String soffice = "soffice";
		Convertisseur convertisseur = new Convertisseur(soffice);
		if (args.length == 0) {
			// Charge la liste des fichiers dans le repertoire input
			try {
				File inputDirectory = new File("input");

				if (inputDirectory.isDirectory()) {
					// Only regular files are kept. Subdirectories of "input" are not walked.
					File[] fichiers = inputDirectory.listFiles(new FileFilter() {
						@Override
						public boolean accept(File pathname) {
							return pathname.isFile();
						}
					});

					// On convertit tous les fichiers
					for (int i = 0; i < fichiers.length; i++) {
						String fichier = fichiers[i].getName();
						// Each file has its own try, so one failure is printed and the loop moves
						// on to the next file.
						try {
							convertisseur.convertion("input/" + fichier, "output/" + fichier + ".pdf");
						}
						catch (Exception e1) {
							System.out.println("NOTOK----> " + e1);
						}
					}

				}
				else {
					System.err.println("The directory 'input' is not present");
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if (args.length == 2) {
			try {
				convertisseur.convertion(args[0], args[1]);
			}
			catch (Exception e1) {
				System.out.println("NOTOK----> " + e1);

			}
		}
		else {
			System.out.println("Usage: Convertisseur [inputfile outputfile]");
		}

		// On clot la connexion lance
		convertisseur.finalize();

		System.exit(0);
	}
}
