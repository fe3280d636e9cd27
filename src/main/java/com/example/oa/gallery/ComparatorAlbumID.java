/*
 * Orders albums by numeric album ID, highest first; Integer.valueOf throws NumberFormatException
 * for any non-numeric ID.
 */
package com.example.oa.gallery;

import com.example.oa.bean.Album;

import java.util.Comparator;

public class ComparatorAlbumID  implements Comparator<Album>{

	@Override
	public int compare(Album lhs, Album rhs) {

		int IDa = Integer.valueOf(lhs.getAlbumId());
		int IDb = Integer.valueOf(rhs.getAlbumId());
		return IDa>IDb?-1:(IDa<IDb)?1:0;
	}
	
}
