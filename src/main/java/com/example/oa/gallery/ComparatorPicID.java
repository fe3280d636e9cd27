/*
 * Orders pictures by numeric picture ID, highest first, so IDs "7" and "12" sort as 12 then 7.
 */
package com.example.oa.gallery;

import com.example.oa.bean.Picture;

import java.util.Comparator;

public class ComparatorPicID implements Comparator<Picture> {

	@Override
	public int compare(Picture lhs, Picture rhs) {
		int nIDa = Integer.valueOf(lhs.getPicId());
		int nIDb = Integer.valueOf(rhs.getPicId());
		return nIDa>nIDb ?-1:(nIDa<nIDb)?1:0;
	}

}
