<script type="text/javascript">
<!--
// save this search under a name (saveURL is set by the result page)
function saveSearch(name) {
	name = prompt('Save this search as:', name);
	if (name)
		new Image().src = saveURL + '&sname=' + escape(name).replace(/\+/g, '%2B');
}
//-->
</script>
