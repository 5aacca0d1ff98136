/*
 * Tests Convertisseur against a real OpenOffice: conversion of a text file to PDF/A-1, recovery
 * after OpenOffice is not found, refusal of a second instance on the same port, and the
 * command-line main run as a separate process. Direct conversions stop OpenOffice through finalize
 * in a finally block, so the next test can start its own instance.
 */
package pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.artofsolving.jodconverter.office.OfficeUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConvertisseurTest {
	@Rule
	public TemporaryFolder dossier = new TemporaryFolder();

	private File fichier(File repertoire, String nom) throws IOException {
		return Files.writeString(new File(repertoire, nom).toPath(), "Contenu de " + nom).toFile();
	}

	/** Convertit puis arrete OpenOffice, et rend le PDF produit. */
	private String convertir(Convertisseur convertisseur) throws Exception {
		File sortie = new File(dossier.getRoot(), "a.pdf");
		try {
			convertisseur.convertion(fichier(dossier.getRoot(), "a.txt").getPath(), sortie.getPath());
		}
		finally {
			// Called even when conversion throws, so OpenOffice is stopped before the next test
			// starts another.
			convertisseur.finalize();
		}
		// ISO-8859-1 maps each byte to one character, so the binary PDF can be searched as text
		// without decoding errors.
		return new String(Files.readAllBytes(sortie.toPath()), StandardCharsets.ISO_8859_1);
	}

	/** Lance pdf.Convertisseur dans son propre processus, puisque main finit par System.exit. */
	private String lancer(File repertoire, String... args) throws Exception {
		// Same JVM and class path, run in the given directory with stderr merged into stdout.
		List<String> commande = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "pdf.Convertisseur"));
		commande.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(commande).directory(repertoire).redirectErrorStream(true).start();
		// The output is read fully before waitFor so the child cannot stall on a full pipe; it
		// becomes the failure message when the exit code is not 0.
		String sortie = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(sortie, 0, p.waitFor());
		return sortie;
	}

	@Test
	public void convertionEnPdfA() throws Exception {
		String pdf = convertir(new Convertisseur("soffice"));
		assertTrue(pdf.startsWith("%PDF"));
		// The pdfaid part in the XMP metadata marks the file as PDF/A-1.
		assertTrue(pdf.contains("<pdfaid:part>1"));
	}

	@Test
	public void sofficeIntrouvablePuisChoisi() throws Exception {
		File soffice = new File(OfficeUtils.getDefaultOfficeHome(), "program/soffice");
		System.setProperty("office.home", new File(dossier.getRoot(), "absent").getPath());
		try {
			new Convertisseur("soffice");
			fail("OpenOffice ne doit pas etre trouve");
		}
		catch (IOException e) {
			// Le client ouvre alors "Search soffice", puis construit un Convertisseur sur le fichier choisi
			assertTrue(convertir(new Convertisseur(soffice.getPath())).startsWith("%PDF"));
		}
		finally {
			System.clearProperty("office.home");
		}
	}

	@Test
	public void demarrageImpossibleSignale() throws Exception {
		// The first instance keeps the port until finally.
		Convertisseur premier = new Convertisseur("soffice");
		try {
			// Un seul OpenOffice peut tourner sur le port 2002
			new Convertisseur("soffice");
			fail("Le second OpenOffice ne doit pas demarrer en silence");
		}
		catch (ConnectException e) {
			// Le client affiche alors son alerte et s'arrete
		}
		finally {
			premier.finalize();
		}
	}

	@Test
	public void mainEnLigneDeCommande() throws Exception {
		// With no arguments, each regular file of input becomes output/<name>.pdf and the
		// subfolder sous is skipped; with two arguments a single file is converted; one argument
		// prints the usage, and an empty directory reports the missing input, both still exiting
		// with 0.
		File input = dossier.newFolder("input");
		fichier(input, "a.txt");
		fichier(input, "b.csv");
		new File(input, "sous").mkdir();
		lancer(dossier.getRoot());
		assertEquals(Set.of("a.txt.pdf", "b.csv.pdf"), Set.of(new File(dossier.getRoot(), "output").list()));

		lancer(dossier.getRoot(), "input/a.txt", "seul.pdf");
		assertTrue(new File(dossier.getRoot(), "seul.pdf").isFile());
		assertTrue(lancer(dossier.getRoot(), "un").contains("Usage: Convertisseur [inputfile outputfile]"));
		assertTrue(lancer(dossier.newFolder("vide")).contains("The directory 'input' is not present"));
	}
}
