// Shows or hides the details cell of a row when its description is clicked. Evaluated by
// Velocity, $panelId is the report panel's markup id.
$('#$panelId td.details').hide();
$('#$panelId td.showhide').css('cursor', 'pointer').click(function() {
	$(this).siblings('td.details').toggle();
});
