-- Stand-in for the platform's schema: the tables that the module reads but never creates.
-- The DB stand-in runs this file on every route when it first opens it; one statement per ';' at a line's end.
CREATE TABLE IF NOT EXISTS t_meta_formdesign (fid varchar(36) primary key, fnumber varchar(100), fentityid varchar(36), finheritpath varchar(500), fmodeltype varchar(50), fbizappid varchar(36), fdata clob);
CREATE TABLE IF NOT EXISTS t_meta_formdesign_l (fpkid varchar(36) primary key, fnumber varchar(100), fid varchar(36), flocaleid varchar(20), fname varchar(200), fdata clob, fversion bigint);
CREATE TABLE IF NOT EXISTS t_meta_entitydesign (fid varchar(36) primary key, fnumber varchar(100), fmodeltype varchar(50), fbizappid varchar(36), fdata clob);
CREATE TABLE IF NOT EXISTS t_meta_entitydesign_l (fpkid varchar(36) primary key, fnumber varchar(100), fid varchar(36), flocaleid varchar(20), fname varchar(200), fdata clob);
CREATE TABLE IF NOT EXISTS T_META_BIZAPP (FID varchar(36) primary key, FNUMBER varchar(100), FNAME varchar(200), FVERSION varchar(50), FBIZCLOUDID varchar(36));
CREATE TABLE IF NOT EXISTS t_meta_bizcloud (FID varchar(36) primary key, FNUMBER varchar(100));
CREATE TABLE IF NOT EXISTS t_meta_pluginscript (FCLASSNAME varchar(200), FSCRIPTNUMBER varchar(100), FSCRIPTTYPE varchar(20), FSCRIPTCONTEXT_TAG clob);
CREATE TABLE IF NOT EXISTS T_BAS_APPVERSION (FID bigint primary key, FAPPID varchar(100), FITERATION varchar(50), FUPGRADETIME datetime, FDBVERSION varchar(50));
CREATE TABLE IF NOT EXISTS T_LOG_DEPLOY (FID bigint primary key, FPACKAGEID bigint, FCONTENT clob, FDATETIME datetime);
CREATE TABLE IF NOT EXISTS T_BOS_SQLVERSION (FID bigint primary key, FVER varchar(10), FFILENAME varchar(500), EXECTIME datetime, FAPPID varchar(50), PKNAME varchar(50));
CREATE TABLE IF NOT EXISTS T_META_GRAYINFO (FAPPGROUP varchar(50) primary key, FVER varchar(50), FCREATETIME datetime, FRELEASESTATUS char(1));
CREATE TABLE IF NOT EXISTS T_META_GRAYAPPINFO (FID bigint primary key, FAPPID varchar(100), FAPPGROUP varchar(50), FVERSION varchar(50), FITERATION varchar(50));
CREATE TABLE IF NOT EXISTS T_SEC_USER (FID bigint primary key, FSUPER char(1), FADMIN char(1));
CREATE TABLE IF NOT EXISTS T_META_EXTLOCKTYPE (FKIND varchar(50), FMODELTYPE varchar(100), FELEMENTTYPE varchar(100), FPROPERTYNAME varchar(100), FLOCKTYPE varchar(50));
CREATE TABLE IF NOT EXISTS T_BAS_DBVERSION (FVER varchar(50), FUPGRADETIME datetime);
CREATE TABLE IF NOT EXISTS T_BAS_INDUSTRYVERSION (FPRODUCTNUMBER varchar(100), FISV varchar(100), FPRODUCTNAME varchar(200), FVER varchar(50), FUPGRADETIME datetime);
CREATE TABLE IF NOT EXISTS t_meta_dymcontent (ftype varchar(20), fnumber varchar(100), fdata clob);
CREATE TABLE IF NOT EXISTS T_BAS_DEPLOYINFO (FID bigint not null primary key, FVER varchar(50), FITERATION varchar(50), FPRODUCTNUMBER varchar(100), FISV varchar(100), FRESULT char(1), FDESCRIPTION varchar(500), FEXECTIME datetime, FRELEASETIME datetime);
CREATE TABLE IF NOT EXISTS t_bas_deploypackage (FID bigint primary key, FPKNAME varchar(200), FVER varchar(50), FISV varchar(100), FTYPE int, FAPPGROUP varchar(50), FRESULT char(1), FEXECTIME datetime);
