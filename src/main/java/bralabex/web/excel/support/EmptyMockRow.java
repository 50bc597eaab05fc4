package bralabex.web.excel.support;

import java.util.Collections;
import java.util.Iterator;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * A {@link Row} without any cells; its methods do nothing or return empty values.
 */
@SuppressWarnings("deprecation")
public class EmptyMockRow implements Row {
	/**
	 * Never throw any {@link NullPointerException}, returns an {@link Iterator} with no elements
	 */
	@Override
	public Iterator<Cell> iterator() {
		// An empty iterator lets for-each loops over this row run zero times instead of failing.
		return Collections.emptyIterator();
	}

	/**
	 * Never throw any {@link NullPointerException}, returns null
	 */
	@Override
	public Cell createCell(int column) {
		// Callers that write through this row get null back and must check it before using the
		// cell.
		return null;
	}

	/**
	 * Never throw any {@link NullPointerException}, returns null
	 */
	public Cell createCell(int column, int type) {
		return null;
	}

	/**
	 * Never throw any {@link NullPointerException}, returns null
	 */
	public Cell createCell(int column, CellType type) {
		return null;
	}

	/**
	 * Do nothing
	 */
	public void removeCell(Cell cell) {
	}

	/**
	 * The row number is the only state kept here. It stays -1 until setRowNum is called, and
	 * getRowNum reports the last value set.
	 */
	private int rowNum = -1;
	public void setRowNum(int rowNum) {
		this.rowNum = rowNum;
	}

	@Override
	public int getRowNum() {
		return rowNum;
	}

	/**
	 * Never throw any {@link NullPointerException}, returns null
	 */
	@Override
	public Cell getCell(int cellnum) {
		return null;
	}

	/**
	 * Never throw any {@link NullPointerException}, returns null
	 */
	public Cell getCell(int cellnum, MissingCellPolicy policy) {
		return null;
	}

	/**
	 * Return -1
	 */
	@Override
	public short getFirstCellNum() {
		// Both first and last cell numbers are -1, which POI uses for a row with no cells.
		return -1;
	}

	/**
	 * Return -1
	 */
	@Override
	public short getLastCellNum() {
		return -1;
	}

	/**
	 * Return 0
	 */
	public int getPhysicalNumberOfCells() {
		return 0;
	}

	/**
	 * Do nothing
	 */
	@Override
	public void setHeight(short height) {
	}

	/**
	 * Do nothing
	 */
	public void setZeroHeight(boolean zHeight) {
	}

	/**
	 * Return false
	 */
	public boolean getZeroHeight() {
		return false;
	}

	/**
	 * Do nothing
	 */
	@Override
	public void setHeightInPoints(float height) {
	}

	/**
	 * Return 0
	 */
	@Override
	public short getHeight() {
		return 0;
	}

	/**
	 * Return 23
	 */
	@Override
	public float getHeightInPoints() {
		return 23;
	}

	/**
	 * Return false
	 */
	public boolean isFormatted() {
		return false;
	}

	/**
	 * Return null
	 */
	public CellStyle getRowStyle() {
		return null;
	}

	/**
	 * Do nothing
	 */
	public void setRowStyle(CellStyle style) {
	}

	/**
	 * Never throw any {@link NullPointerException}, returns an {@link Iterator} with no elements
	 */
	public Iterator<Cell> cellIterator() {
		return Collections.emptyIterator();
	}

	/**
	 * Return null
	 */
	@Override
	public Sheet getSheet() {
		return null;
	}

	/**
	 * Return 0
	 */
	public int getOutlineLevel() {
		return 0;
	}
}
