/*
 * Mutable record of one remote file or folder entry: its name, parent path, size, times, revision,
 * and a flag for an entry that could not be fetched. toString yields the name, so list views show
 * it.
 */
package com.lanritec.PegaTag.dbx;

public class DropboxFile {
    public String url;
    public String name;
    public String dmsPath;
    public long size;
    public long c_modified;
    public long modified;
    public String rev;
    public boolean isException;
    
    /**
     * Short form for folder entries: everything but name and path is blank or zero.
     */
    public DropboxFile(String _name, String _dmsPath) { 
    	url = "";
    	size = 0;
        dmsPath = "";
        c_modified = 0;
        modified = 0;
        rev = "";
        isException = false;
    	name = _name;
    	dmsPath = _dmsPath;
    }
    
    public DropboxFile (String _url, String _name, String _dmsPath, long _size, long _c_modified, long _modified, String _rev, boolean _isException) {
    	url = _url;
    	name = _name;
    	dmsPath = _dmsPath;
    	size = _size;
    	c_modified = _c_modified;
    	modified = _modified;
    	rev = _rev;
    	isException = _isException;
    }

    @Override
    public String toString(){
    	return name;
    }
}
