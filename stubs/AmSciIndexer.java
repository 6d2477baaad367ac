// Stand-in for the tool that built the archive's search index: indexes the pages of an AmSci
// folder into <folder>/searchIndex the way the applet reads it, with the applet's analyzer.
import org.apache.lucene.analysis.StopAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class AmSciIndexer {
	public static void main(String[] args) throws IOException {
		File folder = new File(args[0]);
		IndexWriter writer = new IndexWriter(new File(folder, "searchIndex"), new StopAnalyzer(), true);
		indexPages(writer, folder, indexGenerationPrefix);
		writer.optimize();
		writer.close();
	}

	// "path" holds the page's path at index generation time, with '\' separators
	private static void indexPages(IndexWriter writer, File dir, String pathPrefix) throws IOException {
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; ++i) {
			String path = pathPrefix + files[i].getName();
			if (files[i].isDirectory())
				indexPages(writer, files[i], path + "\\");
			else if (path.endsWith(".html") || path.endsWith(".htm")) {
				Document doc = new Document();
				doc.add(Field.Keyword("path", path));
				doc.add(Field.Text("contents", new FileReader(files[i])));
				writer.addDocument(doc);
				System.out.println("indexed: " + path);
			}
		}
	}

	private static final String indexGenerationPrefix = "E:\\ToIndex\\AmSci01\\";
}
