/*
 * Builds a fixed tree of SNMP object identifiers as static OID instances, each made from its
 * parent node, one sub-identifier, a name, a node kind, a value syntax and an access level. The
 * tree runs from the iso root through internet to the host resources branch under mib-2 and to
 * enterprise number 2021, whose system stats, memory, disk, load and file groups and tables hang
 * below it. Every initializer passes an earlier field as its parent, so Java's top-to-bottom
 * static initialization order is what ensures each parent exists before its children; only the
 * root gets a null parent. Inner nodes use ObjectIdentifier syntax and NOT_ACCESSIBLE, and every
 * SCALAR or TABULAR leaf is READ_ONLY.
 */
package com.welmevio.framework.spec.oid;

/**
 * The class has only static fields and no methods, so loading it once runs every initializer in
 * declaration order. The fields are public and not final, so other code reads a node as
 * OIDConstants followed by the field name, and any code can reassign one.
 */
public class OIDConstants 
{
	/**
	 * 1
	 */
	public static OID _iso = new OID(null,1,"iso",OID.Type.OTHER,OID.DataType.ObjectIdentifier,OID.Accessibility.NOT_ACCESSIBLE);
	/**
	 * 1.3
	 */
	public static OID _org = new OID(_iso,3,"org",OID.Type.OTHER,OID.DataType.ObjectIdentifier,OID.Accessibility.NOT_ACCESSIBLE);
	/**
	 * 1.3.6 
	 */
	public static OID _dod = new OID(_org,6,"dod",OID.Type.OTHER,OID.DataType.ObjectIdentifier,OID.Accessibility.NOT_ACCESSIBLE);
	/**
	 * 1.3.6.1 
	 */
	public static OID _internet = new OID(_dod,1,"internet",OID.Type.OTHER,OID.DataType.ObjectIdentifier,OID.Accessibility.NOT_ACCESSIBLE);
	/**
	 * 1.3.6.1.2
	 */
	public static OID _mgmt = new OID(_internet,2,"mgmt",OID.Type.OTHER,OID.DataType.ObjectIdentifier,OID.Accessibility.NOT_ACCESSIBLE);
	/**
	 * 1.3.6.1.2.1
	 */
	public static OID _mib_2 = new OID(_mgmt,1,"mib_2",OID.Type.OTHER,OID.DataType.ObjectIdentifier,OID.Accessibility.NOT_ACCESSIBLE);
	/**
	 * 1.3.6.1.2.1.25
	 */
	public static OID _host = new OID(_mib_2,25,"host",OID.Type.OTHER,OID.DataType.ObjectIdentifier,OID.Accessibility.NOT_ACCESSIBLE);
	/**
	 * 1.3.6.1.4
	 */
	public static OID _public = new OID(_internet,4,"public",OID.Type.OTHER,OID.DataType.ObjectIdentifier,OID.Accessibility.NOT_ACCESSIBLE);
	/**
	 * 1.3.6.1.4.1
	 */
	public static OID _enterprises = new OID(_public,1,"enterprises",OID.Type.OTHER,OID.DataType.ObjectIdentifier,OID.Accessibility.NOT_ACCESSIBLE);
	/**
	 * 1.3.6.1.4.1.2021
	 */
	public static OID _ucdavis = new OID(_enterprises,2021,"ucdavis",OID.Type.OTHER,OID.DataType.ObjectIdentifier,OID.Accessibility.NOT_ACCESSIBLE);
	/**
	 * 1.3.6.1.4.1.2021.1
	 */
	public static OID _processes = new OID(_ucdavis,1,"processes",OID.Type.OTHER,OID.DataType.ObjectIdentifier,OID.Accessibility.NOT_ACCESSIBLE);

	/*
	 * ----------------------------------------------------------------
	 * system stats group
	 */
	/**
	 * 1.3.6.1.4.1.2021.11
	 */
	public static OID _systemStats = new OID(_ucdavis,11,"systemStats",OID.Type.GROUP,OID.DataType.ObjectIdentifier,OID.Accessibility.NOT_ACCESSIBLE);
	/**
	 * 1.3.6.1.4.1.2021.11.9
	 */
	public static OID _ssCpuUser = new OID(_systemStats,9,"ssCpuUser",OID.Type.SCALAR,OID.DataType.Integer32,OID.Accessibility.READ_ONLY);
	/**
	 * 1.3.6.1.4.1.2021.11.10
	 */
	public static OID _ssCpuSystem = new OID(_systemStats,10,"ssCpuSystem",OID.Type.SCALAR,OID.DataType.Integer32,OID.Accessibility.READ_ONLY);
	/**
	 * 1.3.6.1.4.1.2021.11.11
	 */
	public static OID _ssCpuIdle = new OID(_systemStats,11,"ssCpuIdle",OID.Type.SCALAR,OID.DataType.Integer32,OID.Accessibility.READ_ONLY);
	/**
	 * 1.3.6.1.4.1.2021.11.50
	 */
	public static OID _ssCpuRawUser = new OID(_systemStats,50,"ssCpuRawUser",OID.Type.SCALAR,OID.DataType.Counter32,OID.Accessibility.READ_ONLY);
	/**
	 * 1.3.6.1.4.1.2021.11.51
	 */
	public static OID _ssCpuRawNice = new OID(_systemStats,51,"ssCpuRawNice",OID.Type.SCALAR,OID.DataType.Counter32,OID.Accessibility.READ_ONLY);
	/**
	 * 1.3.6.1.4.1.2021.11.52
	 */
	public static OID _ssCpuRawSystem = new OID(_systemStats,52,"ssCpuRawSystem",OID.Type.SCALAR,OID.DataType.Counter32,OID.Accessibility.READ_ONLY);
	/**
	 * 1.3.6.1.4.1.2021.11.53
	 */
	public static OID _ssCpuRawIdle = new OID(_systemStats,53,"ssCpuRawIdle",OID.Type.SCALAR,OID.DataType.Counter32,OID.Accessibility.READ_ONLY);
	/**
	 * 1.3.6.1.4.1.2021.11.54
	 */
	public static OID _ssCpuRawWait = new OID(_systemStats,54,"ssCpuRawWait",OID.Type.SCALAR,OID.DataType.Counter32,OID.Accessibility.READ_ONLY);
	/**
	 * 1.3.6.1.4.1.2021.11.55
	 */
	public static OID _ssCpuRawKernel = new OID(_systemStats,55,"ssCpuRawKernel",OID.Type.SCALAR,OID.DataType.Counter32,OID.Accessibility.READ_ONLY);
	/**
	 * 1.3.6.1.4.1.2021.11.56
	 */
	public static OID ssCpuRawInterrupt = new OID(_systemStats,56,"ssCpuRawInterrupt",OID.Type.SCALAR,OID.DataType.Counter32,OID.Accessibility.READ_ONLY);

	
	/*
	 * ----------------------------------------------------------------
	 * memory group
	 */
	/**
	 * 1.3.6.1.4.1.2021.4
	 */
	public static OID _memory = new OID(_ucdavis,4,"memory",OID.Type.GROUP,OID.DataType.ObjectIdentifier,OID.Accessibility.NOT_ACCESSIBLE);
	/**
	 * Parent _memory is 1.3.6.1.4.1.2021.4, and sub-identifier 1 gives 1.3.6.1.4.1.2021.4.1. This
	 * field and every memory field after it down to _memSwapErrorMsg is a SCALAR directly under
	 * the group, not a column of a table like the dsk or la entries.
	 */
	public static OID _memIndex = new OID(_memory,1,"memIndex",OID.Type.SCALAR,OID.DataType.Integer32,OID.Accessibility.READ_ONLY);
	/**
	 * Gives 1.3.6.1.4.1.2021.4.2. It is one of the two DisplayString leaves in the memory group;
	 * the other is _memSwapErrorMsg at sub-identifier 101.
	 */
	public static OID _memErrorName = new OID(_memory,2,"memErrorName",OID.Type.SCALAR,OID.DataType.DisplayString,OID.Accessibility.READ_ONLY);
	/**
	 * Gives 1.3.6.1.4.1.2021.4.3 with Integer32 syntax, as do all the numeric memory leaves. None
	 * of them uses Counter32, unlike the raw CPU counters in the system stats group.
	 */
	public static OID _memTotalSwap = new OID(_memory,3,"memTotalSwap",OID.Type.SCALAR,OID.DataType.Integer32,OID.Accessibility.READ_ONLY);
	/**
	 * Gives 1.3.6.1.4.1.2021.4.4. Total swap sits at 3 and available swap at 4, and the same
	 * total-then-available order repeats for real memory at 5 and 6.
	 */
	public static OID _memAvailSwap = new OID(_memory,4,"memAvailSwap",OID.Type.SCALAR,OID.DataType.Integer32,OID.Accessibility.READ_ONLY);
	/**
	 * Gives 1.3.6.1.4.1.2021.4.5, the total-real leaf that pairs with _memAvailReal at the next
	 * sub-identifier.
	 */
	public static OID _memTotalReal = new OID(_memory,5,"memTotalReal",OID.Type.SCALAR,OID.DataType.Integer32,OID.Accessibility.READ_ONLY);
	/**
	 * Gives 1.3.6.1.4.1.2021.4.6, the last of the unbroken run of sub-identifiers 1 to 6 in this
	 * group.
	 */
	public static OID _memAvailReal = new OID(_memory,6,"memAvailReal",OID.Type.SCALAR,OID.DataType.Integer32,OID.Accessibility.READ_ONLY);
	/**
	 * The sub-identifier jumps from 6 to 11 here, giving 1.3.6.1.4.1.2021.4.11. Numbers come only
	 * from the constructor argument, not from the position of the declaration, so any field added
	 * between these lines has to carry its own number.
	 */
	public static OID _memTotalFree = new OID(_memory,11,"memTotalFree",OID.Type.SCALAR,OID.DataType.Integer32,OID.Accessibility.READ_ONLY);
	/**
	 * Gives 1.3.6.1.4.1.2021.4.12, the first of a run of consecutive sub-identifiers 12 to 15.
	 */
	public static OID _memMinimumSwap = new OID(_memory,12,"memMinimumSwap",OID.Type.SCALAR,OID.DataType.Integer32,OID.Accessibility.READ_ONLY);
	/**
	 * Gives 1.3.6.1.4.1.2021.4.13, an Integer32 scalar under the memory group.
	 */
	public static OID _memShared = new OID(_memory,13,"memShared",OID.Type.SCALAR,OID.DataType.Integer32,OID.Accessibility.READ_ONLY);
	/**
	 * Gives 1.3.6.1.4.1.2021.4.14, an Integer32 scalar under the memory group.
	 */
	public static OID _memBuffer = new OID(_memory,14,"memBuffer",OID.Type.SCALAR,OID.DataType.Integer32,OID.Accessibility.READ_ONLY);
	/**
	 * Gives 1.3.6.1.4.1.2021.4.15, the last sub-identifier before the jump to 100.
	 */
	public static OID _memCached = new OID(_memory,15,"memCached",OID.Type.SCALAR,OID.DataType.Integer32,OID.Accessibility.READ_ONLY);
	/**
	 * Gives 1.3.6.1.4.1.2021.4.100. An Integer32 flag at 100 paired with a DisplayString message
	 * at 101 is the same layout used by _dskErrorFlag and _dskErrorMsg and by _laErrorFlag and
	 * _laErrMessage.
	 */
	public static OID _memSwapError = new OID(_memory,100,"memSwapError",OID.Type.SCALAR,OID.DataType.Integer32,OID.Accessibility.READ_ONLY);
	/**
	 * Gives 1.3.6.1.4.1.2021.4.101, the message half of the 100 and 101 pair, and the last memory
	 * leaf before the dsk table.
	 */
	public static OID _memSwapErrorMsg = new OID(_memory,101,"memSwapErrorMsg",OID.Type.SCALAR,OID.DataType.DisplayString,OID.Accessibility.READ_ONLY);

	/**
	 * 1.3.6.1.4.1.2021.9
	 */
	public static OID _dskTable = new OID(_ucdavis,9,"dskTable",OID.Type.TABLE,OID.DataType.ObjectIdentifier,OID.Accessibility.NOT_ACCESSIBLE);
	/**
	 * 1.3.6.1.4.1.2021.9.1
	 */
	public static OID _dskEntry = new OID(_dskTable,1,"dskEntry",OID.Type.ENTRY,OID.DataType.ObjectIdentifier,OID.Accessibility.NOT_ACCESSIBLE);
	/**
	 * 1.3.6.1.4.1.2021.9.1.1
	 */
	public static OID _dskIndex = new OID (_dskEntry,1,"dskIndex",OID.Type.TABULAR,OID.DataType.Integer32,OID.Accessibility.READ_ONLY);
	/**
	 * 1.3.6.1.4.1.2021.9.1.2
	 */
	public static OID _dskPath = new OID (_dskEntry,2,"_dskPath",OID.Type.TABULAR,OID.DataType.DisplayString,OID.Accessibility.READ_ONLY);
	/**
	 * 1.3.6.1.4.1.2021.9.1.3
	 */
	public static OID _dskDevice = new OID (_dskEntry,3,"_dskDevice",OID.Type.TABULAR,OID.DataType.DisplayString,OID.Accessibility.READ_ONLY);
	/**
	 * 1.3.6.1.4.1.2021.9.1.4
	 */
	public static OID _dskMinimum = new OID (_dskEntry,4,"_dskMinimum",OID.Type.TABULAR,OID.DataType.Integer32,OID.Accessibility.READ_ONLY);
	/**
	 * 1.3.6.1.4.1.2021.9.1.5
	 */
	public static OID _dskMinPercent = new OID (_dskEntry,5,"_dskMinPercent",OID.Type.TABULAR,OID.DataType.Integer32,OID.Accessibility.READ_ONLY);
	/**
	 * 1.3.6.1.4.1.2021.9.1.6
	 */
	public static OID _dskTotal = new OID (_dskEntry,6,"_dskTotal",OID.Type.TABULAR,OID.DataType.Integer32,OID.Accessibility.READ_ONLY);
	/**
	 * 1.3.6.1.4.1.2021.9.1.7
	 */
	public static OID _dskAvail = new OID (_dskEntry,7,"_dskAvail",OID.Type.TABULAR,OID.DataType.Integer32,OID.Accessibility.READ_ONLY);
	/**
	 * 1.3.6.1.4.1.2021.9.1.8
	 */
	public static OID _dskUsed = new OID (_dskEntry,8,"_dskUsed",OID.Type.TABULAR,OID.DataType.Integer32,OID.Accessibility.READ_ONLY);
	/**
	 * 1.3.6.1.4.1.2021.9.1.9
	 */
	public static OID _dskPercent = new OID (_dskEntry,9,"_dskPercent",OID.Type.TABULAR,OID.DataType.Integer32,OID.Accessibility.READ_ONLY);
	/**
	 * 1.3.6.1.4.1.2021.9.1.10
	 */
	public static OID _dskPercentNode = new OID (_dskEntry,10,"_dskPercentNode",OID.Type.TABULAR,OID.DataType.Integer32,OID.Accessibility.READ_ONLY);
	/**
	 * 1.3.6.1.4.1.2021.9.1.100
	 */
	public static OID _dskErrorFlag = new OID (_dskEntry,100,"_dskErrorFlag",OID.Type.TABULAR,OID.DataType.Integer32,OID.Accessibility.READ_ONLY);
	/**
	 * 1.3.6.1.4.1.2021.9.1.101
	 */
	public static OID _dskErrorMsg = new OID (_dskEntry,101,"_dskErrorMsg",OID.Type.TABULAR,OID.DataType.DisplayString,OID.Accessibility.READ_ONLY);
	
	/**
	 * 1.3.6.1.4.1.2021.10
	 */
	public static OID _laTable = new OID(_ucdavis,10,"_laTable",OID.Type.TABLE,OID.DataType.ObjectIdentifier,OID.Accessibility.NOT_ACCESSIBLE);
	/**
	 * 1.3.6.1.4.1.2021.10.1
	 */
	public static OID _laEntry = new OID(_laTable,1,"_laEntry",OID.Type.ENTRY,OID.DataType.ObjectIdentifier,OID.Accessibility.NOT_ACCESSIBLE);
	/**
	 * 1.3.6.1.4.1.2021.10.1.1
	 */
	public static OID _laIndex = new OID (_laEntry,1,"_laIndex",OID.Type.TABULAR,OID.DataType.Integer32,OID.Accessibility.READ_ONLY);
	/**
	 * 1.3.6.1.4.1.2021.10.1.2
	 */
	public static OID _laNames = new OID (_laEntry,2,"_laNames",OID.Type.TABULAR,OID.DataType.DisplayString,OID.Accessibility.READ_ONLY);
	/**
	 * 1.3.6.1.4.1.2021.10.1.3
	 */
	public static OID _laLoad = new OID (_laEntry,3,"_laLoad",OID.Type.TABULAR,OID.DataType.DisplayString,OID.Accessibility.READ_ONLY);
	/**
	 * 1.3.6.1.4.1.2021.10.1.4
	 */
	public static OID _laConfig = new OID (_laEntry,4,"_laConfig",OID.Type.TABULAR,OID.DataType.DisplayString,OID.Accessibility.READ_ONLY);
	/**
	 * 1.3.6.1.4.1.2021.10.1.5
	 */
	public static OID _laLoadInt = new OID (_laEntry,5,"_laLoadInt",OID.Type.TABULAR,OID.DataType.Integer32,OID.Accessibility.READ_ONLY);
	/**
	 * 1.3.6.1.4.1.2021.10.1.6
	 */
	public static OID _laLoadFloat = new OID (_laEntry,6,"_laLoadFloat",OID.Type.TABULAR,OID.DataType.Float,OID.Accessibility.READ_ONLY);
	/**
	 * 1.3.6.1.4.1.2021.10.1.100
	 */
	public static OID _laErrorFlag = new OID (_laEntry,100,"_laErrorFlag",OID.Type.TABULAR,OID.DataType.Integer32,OID.Accessibility.READ_ONLY);
	/**
	 * 1.3.6.1.4.1.2021.10.1.101
	 */
	public static OID _laErrMessage = new OID (_laEntry,101,"_laErrMessage",OID.Type.TABULAR,OID.DataType.DisplayString,OID.Accessibility.READ_ONLY);
	
	/**
	 * 1.3.6.1.4.1.2021.15
	 */
	public static OID _fileTable = new OID(_ucdavis,15,"_fileTable",OID.Type.TABLE,OID.DataType.ObjectIdentifier,OID.Accessibility.NOT_ACCESSIBLE);
	/**
	 * 1.3.6.1.4.1.2021.15.1
	 */
	public static OID _fileEntry = new OID(_fileTable,1,"_fileEntry",OID.Type.ENTRY,OID.DataType.ObjectIdentifier,OID.Accessibility.NOT_ACCESSIBLE);
	/**
	 * 1.3.6.1.4.1.2021.15.1.1
	 */
	public static OID _fileIndex = new OID (_fileEntry,1,"_fileIndex",OID.Type.TABULAR,OID.DataType.Integer32,OID.Accessibility.READ_ONLY);
	/**
	 * 1.3.6.1.4.1.2021.15.1.2
	 */
	public static OID _fileName = new OID (_fileEntry,2,"_fileName",OID.Type.TABULAR,OID.DataType.DisplayString,OID.Accessibility.READ_ONLY);
	/**
	 * 1.3.6.1.4.1.2021.15.1.3
	 */
	public static OID _fileSize = new OID (_fileEntry,3,"_fileSize",OID.Type.TABULAR,OID.DataType.Integer32,OID.Accessibility.READ_ONLY);

	/*
	 * ----------------------------------------------------------------
	 * Mib-2
	 */
	/**
	 * 1.3.6.1.2.1.25.1
	 */
	public static OID _hrSystem = new OID(_host,1,"_hrSystem",OID.Type.GROUP,OID.DataType.ObjectIdentifier,OID.Accessibility.NOT_ACCESSIBLE);
	public static OID _hrSystemUptime = new OID(_hrSystem,1,"_hrSystemUptime",OID.Type.SCALAR,OID.DataType.TimeTicks,OID.Accessibility.READ_ONLY);
	/**
	 * Gives 1.3.6.1.2.1.25.1.2. It is the only leaf in the class with DateAndTime syntax.
	 */
	public static OID _hrSystemDate = new OID(_hrSystem,2,"_hrSystemDate",OID.Type.SCALAR,OID.DataType.DateAndTime,OID.Accessibility.READ_ONLY);
	/**
	 * Gives 1.3.6.1.2.1.25.1.3, an Integer32 scalar.
	 */
	public static OID _hrSystemInitialLoadDevice = new OID(_hrSystem,3,"_hrSystemInitialLoadDevice",OID.Type.SCALAR,OID.DataType.Integer32,OID.Accessibility.READ_ONLY);
	/**
	 * Gives 1.3.6.1.2.1.25.1.4, the only DisplayString leaf in the hrSystem group.
	 */
	public static OID _hrSystemInitialLoadParameters = new OID(_hrSystem,4,"_hrSystemInitialLoadParameters",OID.Type.SCALAR,OID.DataType.DisplayString,OID.Accessibility.READ_ONLY);
	/**
	 * Gives 1.3.6.1.2.1.25.1.5. Gauge32 appears only here and on _hrSystemProcesses in the whole
	 * class.
	 */
	public static OID _hrSystemNumUsers = new OID(_hrSystem,5,"_hrSystemNumUsers",OID.Type.SCALAR,OID.DataType.Gauge32,OID.Accessibility.READ_ONLY);
	/**
	 * Gives 1.3.6.1.2.1.25.1.6, the second of the two Gauge32 leaves.
	 */
	public static OID _hrSystemProcesses = new OID(_hrSystem,6,"_hrSystemProcesses",OID.Type.SCALAR,OID.DataType.Gauge32,OID.Accessibility.READ_ONLY);
	/**
	 * Gives 1.3.6.1.2.1.25.1.7. It is Integer32, while the current process count at sub-identifier
	 * 6 is Gauge32.
	 */
	public static OID _hrSystemMaxProcesses = new OID(_hrSystem,7,"_hrSystemMaxProcesses",OID.Type.SCALAR,OID.DataType.Integer32,OID.Accessibility.READ_ONLY);
	
	/**
	 * 1.3.6.1.2.1.25.2
	 */
	public static OID _hrStorage = new OID(_host,2,"_hrStorage",OID.Type.GROUP,OID.DataType.ObjectIdentifier,OID.Accessibility.NOT_ACCESSIBLE);
	/**
	 * Parent _hrStorage is 1.3.6.1.2.1.25.2, and sub-identifier 2 gives 1.3.6.1.2.1.25.2.2. It is
	 * a SCALAR beside _hrStorageTable, which sits at sub-identifier 3 under the same group.
	 */
	public static OID _hrMemorySize = new OID(_hrStorage,2,"_hrMemorySize",OID.Type.SCALAR,OID.DataType.Integer32,OID.Accessibility.READ_ONLY);
	/**
	 * 1.3.6.1.2.1.25.2.3
	 */
	public static OID _hrStorageTable = new OID(_hrStorage,3,"_hrStorageTable",OID.Type.TABLE,OID.DataType.ObjectIdentifier,OID.Accessibility.NOT_ACCESSIBLE);
	/**
	 * 1.3.6.1.2.1.25.2.3.1
	 */
	public static OID _hrStorageEntry = new OID(_hrStorageTable,1,"_hrStorageEntry",OID.Type.ENTRY,OID.DataType.ObjectIdentifier,OID.Accessibility.NOT_ACCESSIBLE);
	/**
	 * 1.3.6.1.2.1.25.2.3.1.1
	 */
	public static OID _hrStorageIndex = new OID(_hrStorageEntry,1,"_hrStorageIndex",OID.Type.TABULAR,OID.DataType.Integer32,OID.Accessibility.READ_ONLY);
	/**
	 * 1.3.6.1.2.1.25.2.3.1.2
	 */
	public static OID _hrStorageType = new OID(_hrStorageEntry,2,"_hrStorageType",OID.Type.TABULAR,OID.DataType.Integer32,OID.Accessibility.READ_ONLY);
	/**
	 * 1.3.6.1.2.1.25.2.3.1.3
	 */
	public static OID _hrStorageDescr = new OID(_hrStorageEntry,3,"_hrStorageDescr",OID.Type.TABULAR,OID.DataType.DisplayString,OID.Accessibility.READ_ONLY);
	/**
	 * 1.3.6.1.2.1.25.2.3.1.4
	 */
	public static OID _hrStorageAllocationsUnits = new OID(_hrStorageEntry,4,"_hrStorageAllocationsUnits",OID.Type.TABULAR,OID.DataType.Integer32,OID.Accessibility.READ_ONLY);
	/**
	 * 1.3.6.1.2.1.25.2.3.1.5
	 */
	public static OID _hrStorageSize = new OID(_hrStorageEntry,5,"_hrStorageSize",OID.Type.TABULAR,OID.DataType.Integer32,OID.Accessibility.READ_ONLY);
	/**
	 * 1.3.6.1.2.1.25.2.3.1.6
	 */
	public static OID _hrStorageused = new OID(_hrStorageEntry,6,"_hrStorageused",OID.Type.TABULAR,OID.DataType.Integer32,OID.Accessibility.READ_ONLY);
	/**
	 * 1.3.6.1.2.1.25.2.3.1.7
	 */
	public static OID _hrStorageAllocationsFailures = new OID(_hrStorageEntry,7,"_hrStorageAllocationsFailures",OID.Type.TABULAR,OID.DataType.Counter32,OID.Accessibility.READ_ONLY);
}
