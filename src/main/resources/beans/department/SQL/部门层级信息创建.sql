update sys_department t
inner join (
  with recursive p (departmentid, pathids) as (
    select d.departmentid, cast(d.departmentid as char(1000)) from sys_department d
    where d.siteid = $siteid$ and not exists (select 1 from sys_department u where u.siteid = d.siteid and u.departmentid = d.parentid)
    union
    select c.departmentid, concat(p.pathids, ',', c.departmentid) from sys_department c
    inner join p on c.parentid = p.departmentid
    where c.siteid = $siteid$
  )
  select departmentid, max(pathids) as pathids from p group by departmentid
) x on x.departmentid = t.departmentid
set t.pathids = x.pathids
where t.siteid = $siteid$
