package com.dalvavik.imood.utils;

import ch.akuhn.edu.mit.tedlab.DMat;
import ch.akuhn.edu.mit.tedlab.SMat;
import ch.akuhn.edu.mit.tedlab.Svdlib;

/**
 * Matrix helpers for the trend fit. Svdlib keeps its dot product and dense transpose
 * package-private, so they are written out here.
 */
public class SvdHelper {

	public static SMat svdConvertDtoS( DMat matrix ) {
		return Svdlib.svdConvertDtoS( matrix );
	}

	/**
	 * Dot product of n values of dx and dy, read every incx and incy places. A negative step
	 * walks its array backwards from the last of the n values.
	 */
	public static double svd_ddot( int n, double dx[], int incx, double dy[], int incy ) {
		if( n <= 0 || incx == 0 || incy == 0 ) {
			return 0;
		}
		int ix = incx < 0 ? (1 - n) * incx : 0;
		int iy = incy < 0 ? (1 - n) * incy : 0;
		double sum = 0;
		for( int i = 0; i < n; i++ ) {
			sum += dx[ix] * dy[iy];
			ix += incx;
			iy += incy;
		}
		return sum;
	}

	public static DMat svdTransposeD( DMat matrix ) {
		DMat transposed = new DMat( matrix.cols, matrix.rows );
		for( int i = 0; i < matrix.rows; i++ ) {
			for( int j = 0; j < matrix.cols; j++ ) {
				transposed.value[j][i] = matrix.value[i][j];
			}
		}
		return transposed;
	}
}
