/*
 * Holds the MongoDB log collection, the instruction document and the current method for logging;
 * currentMethod is set after construction, before logging reads it.
 */
package us.pelsator.sis;

import com.mongodb.client.MongoCollection;

import org.bson.Document;

public class LogReference {
	
	public Document instruction;
	public Document currentMethod;
	public MongoCollection<Document> logCollection;
	
	public LogReference(final MongoCollection<Document> logCol, final Document instructionDocument) {
		logCollection = logCol;
		instruction = instructionDocument;
	}
	
}
