package com.welmevio.util.csv;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * A thread-unsafe component to export CSV data. The user of this class must synchronize the access to the methods of this class.
 */
public interface CSVExporter {

	/**
	 * Maps a column name to the platform's CSVHeader. Headers are used as map keys and looked up
	 * again through this method, so equal names must produce equal headers by equals and hashCode.
	 * toString supplies the exported column name.
	 */
	public CSVHeader fromString(String s)  ;



	/**
	 *
	 * @param headers
	 * @return
	 */
	public boolean addHeader(Collection<CSVHeader> headers) ;

	/**
	 * Add columns names.
	 * @param headers columns names.
	 * @return
	 */
	public boolean addHeader(String headers[]) ;

	/**
	 * Add a new row of data
	 * @param row values
	 * @return true if the row was added, false otherwise.
	 */
	public boolean addRow(Object row[]) ;

	/**
	 * @param o
	 * @param h
	 * @return
	 */
	public boolean addRowEntryByColumnName(Object o, CSVHeader h) ;

	/**
	 * @param o
	 * @param csvHeader
	 * @return
	 */
	public boolean addRowEntryByColumnName(Object o, String csvHeader) ;


	/**
	 * @param value
	 * @param h
	 * @return
	 */
	public boolean addRowEntryByColumnName(long value, CSVHeader h) ;


	/**
	 * @param h
	 * @param value
	 * @return
	 */
	public boolean addRowEntryByColumnName(CSVHeader h, Object value) ;
	/**
	 * @param h
	 * @param value
	 * @return
	 */
	public boolean addRowEntryByColumnName(CSVHeader h, byte[] value) ;

	/**
	 * @param h
	 * @param value
	 * @param offset
	 * @param length
	 * @return
	 */
	public boolean addRowEntryByColumnName(CSVHeader h, byte[] value, int offset, int length) ;

	/**
	 * @param h
	 * @param b
	 * @return
	 */
	public boolean addRowEntryByColumnName(CSVHeader h, boolean b) ;


	/**
	 * @param h
	 * @param b
	 * @return
	 */
	public boolean addRowEntryByColumnName(CSVHeader h, byte b) ;


	/**
	 * @param h
	 * @param i
	 * @return
	 */
	public boolean addRowEntryByColumnName(CSVHeader h, short i) ;


	/**
	 * @param h
	 * @param i
	 * @return
	 */
	public boolean addRowEntryByColumnName(CSVHeader h, int i) ;


	/**
	 * @param h
	 * @param lng
	 * @return
	 */
	public boolean addRowEntryByColumnName(CSVHeader h, long lng) ;


	/**
	 * @param h
	 * @param f
	 * @return
	 */
	public boolean addRowEntryByColumnName(CSVHeader h, float f) ;


	/**
	 * @param h
	 * @param d
	 * @return
	 */
	public boolean addRowEntryByColumnName(CSVHeader h, double d) ;


	/**
	 * @param h
	 * @param s
	 * @return
	 */
	public boolean addRowEntryByColumnName(CSVHeader h, String s) ;


	/**
	 * @return
	 */
	public boolean nextRow() ;

	/**
	 * Clear all the CSV data, except the Headers.
	 */
	public void clearData() ;

	/**
	 * Export the CSV data to this file.
	 * @param f the CSV file.
	 * @throws IOException
	 */
	public void export(File f) throws IOException ;

	/**
	 * Export the CSV data to this file.
	 * @param f CSV file
	 * @param append is it going to append or replace the data?
	 * @param includeHeader should the CSV Headers should be exported?
	 * @throws IOException
	 */
	public void export(File f, boolean append, boolean includeHeader) throws IOException ;

	/**
	 *
	 * @param rd
	 * @param append
	 * @param includeHeader
	 * @throws IOException
	 */
	public void export(RandomAccessFile rd, boolean append, boolean includeHeader) throws IOException ;

	/**
	 *
	 * @param os
	 * @param append
	 * @param includeHeader
	 * @throws IOException
	 */
	public void export(OutputStream os, boolean append, boolean includeHeader) throws IOException ;

	/**
	 * Export the CSV data to this ByteBuffer.
	 * @param bb CSV ByteBuffer
	 * @param append is it going to append or replace the data?
	 * @param includeHeader should the CSV Headers should be exported?
	 * @throws IOException
	 */
	public void export(ByteBuffer bb, boolean append, boolean includeHeader) throws IOException ;

	/**
	 * @return
	 */
	public InputStream getInputStream() ;

	/**
	 *
	 * @param f csv file
	 * @param hasHeader true if the csv file has headers.
	 * @throws IOException if some error happens while reading the CSV file.
	 */
	public void load(File f, boolean hasHeader) throws IOException ;


	/**
	 * True only when a header has been set and holds at least one column. A set but empty header
	 * counts as no header.
	 */
	public boolean hasHeader() ;


	/**
	 * @return
	 */
	public Set<CSVHeader> getHeader() ;


	/**
	 * @return
	 */
	public List<Object[]> getRows() ;


	/**
	 * @return
	 */
	public int getLength() ;

	/**
	 * Platform dependant CSVHeader implementation
	 */
	public interface CSVHeader {}
}
