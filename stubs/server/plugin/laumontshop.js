document.documentElement.classList.add('laumontshop-app');
