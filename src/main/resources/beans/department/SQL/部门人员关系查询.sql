with recursive s (departmentid, subdepartmentid) as (
  select departmentid, departmentid from sys_department where siteid = $siteid$
  union
  select s.departmentid, c.departmentid from sys_department c
  inner join s on c.parentid = s.subdepartmentid
  where c.siteid = $siteid$
)
select distinct s.departmentid, h.hrid from s
inner join sys_hr h on h.siteid = $siteid$ and h.departmentid = s.subdepartmentid
order by s.departmentid, h.hrid
