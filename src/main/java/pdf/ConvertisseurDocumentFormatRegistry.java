/*
 * Registry with one PDF output format whose store properties select the matching export filter,
 * with PDF/A-1 output, for text, presentation, spreadsheet and drawing documents. Convertisseur
 * passes it to its converter, so each conversion to .pdf uses these settings.
 */
package pdf;

import java.util.LinkedHashMap;
import java.util.Map;

import org.artofsolving.jodconverter.document.DocumentFamily;
import org.artofsolving.jodconverter.document.DocumentFormat;
import org.artofsolving.jodconverter.document.SimpleDocumentFormatRegistry;

public class ConvertisseurDocumentFormatRegistry extends SimpleDocumentFormatRegistry {

	public ConvertisseurDocumentFormatRegistry() {
		super();
		// Configuration du format PDF
		final DocumentFormat pdf = new DocumentFormat("Portable Document Format", "pdf", "application/pdf");
		toPDFA(pdf, DocumentFamily.TEXT, "writer_pdf_Export");
		toPDFA(pdf, DocumentFamily.PRESENTATION, "impress_pdf_Export");
		toPDFA(pdf, DocumentFamily.SPREADSHEET, "calc_pdf_Export");
		toPDFA(pdf, DocumentFamily.DRAWING, "draw_pdf_Export");
		addFormat(pdf);
	}

	/**
	 * Each family gets its own map, which pairs FilterName with FilterData whose SelectPdfVersion
	 * of 1 requests PDF/A-1.
	 */
	public void toPDFA(DocumentFormat doc, DocumentFamily family, String filterName) {
		final Map<String, Object> props = new LinkedHashMap<String, Object>();
		final Map<String, Object> filterData = new LinkedHashMap<String, Object>();
		filterData.put("SelectPdfVersion", 1); // PDF-A 1.
		props.put("FilterData", filterData);

		props.put("FilterName", filterName);
		doc.setLoadProperties(props);
		doc.setStoreProperties(family, props);
	}

}
