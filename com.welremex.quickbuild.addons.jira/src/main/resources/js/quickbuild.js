/* QuickBuild issue tabs: a click on a changeset header shows or hides its modified files. */
(function() {
	function toggle(event) {
		var node = event.target || event.srcElement;
		while (node && node !== document) {
			if (node.className && (' ' + node.className + ' ').indexOf(' changeset-header ') >= 0) {
				var changeset = node.parentNode;
				if ((' ' + changeset.className + ' ').indexOf(' expanded ') >= 0)
					changeset.className = changeset.className.replace(/\s*\bexpanded\b/, '');
				else
					changeset.className += ' expanded';
				return;
			}
			node = node.parentNode;
		}
	}
	if (document.addEventListener)
		document.addEventListener('click', toggle, false);
	else if (document.attachEvent)
		document.attachEvent('onclick', toggle);
})();
