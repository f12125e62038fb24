/* $(el).popup(content): toggles the element content below the elements; a click elsewhere hides it. */
(function($) {
	$.fn.popup = function(content) {
		return this.each(function() {
			var $trigger = $(this);
			var $content = $(content);
			$trigger.bind("click", function(e) {
				if ($content.is(":visible")) {
					$content.hide();
				} else {
					$content.show();
					if ($.fn.align)
						$content.align($trigger);
					$(document).one("click", function() {
						$content.hide();
					});
				}
				e.stopPropagation();
				return false;
			});
		});
	};
})(jQuery);
