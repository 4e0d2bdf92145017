-- Tables and preset rows of the apps; entity x is table t_x, property p is column fp.
create table if not exists t_epdm_catalog (fid bigint primary key, fnumber varchar(100), fname varchar(200), flong_number varchar(500));
merge into t_epdm_catalog key (fid) values (1000000000001, 'epm_theme', '公共模型', 'epm_theme');
create table if not exists t_epdm_dm (fid bigint primary key, fnumber varchar(100), fname varchar(200), ftype varchar(50),
    fcatalog bigint references t_epdm_catalog (fid), ftable varchar(100), fdetails_tag varchar);
create table if not exists t_epdm_datamodel (fid bigint primary key, fnumber varchar(100), fname varchar(200), ftype varchar(50),
    fcatalog bigint references t_epdm_catalog (fid), ftable varchar(100));
create table if not exists t_epdm_dm_preset (fid bigint primary key, fmainmodel bigint, fdatamodel bigint, fnumber varchar(100),
    fname varchar(200), fdatatype varchar(50), flength int);
create table if not exists t_epdm_dataquerytask (fid bigint primary key, fnumber varchar(50), fstatus varchar(1), faction varchar(1),
    fapp varchar(50), fparams varchar);
create table if not exists t_epdm_link (fid bigint primary key, fnumber varchar(100), fname varchar(200), fdatabase_type varchar(20),
    furl varchar(500), fusername varchar(100), fpassword varchar(100));
create table if not exists t_epbs_modeladmin (fid bigint primary key, fmodel bigint, fuser bigint);
create table if not exists t_epbs_metacheck (fid bigint primary key, fapp varchar(50), fisv varchar(100), fentities varchar);
