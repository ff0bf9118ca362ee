select sys_listsortschemeid, name, methodpath, apiid, apiversion from sys_listsortscheme
where siteid = $siteid$ and userid = $userid$
order by sys_listsortschemeid
