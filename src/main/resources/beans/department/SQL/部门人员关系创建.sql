insert into sys_departmenthrid (sys_departmenthridid, siteid, departmentid, hrid) values ($sys_departmenthridid$, $siteid$, $departmentid$, $hrid$)
